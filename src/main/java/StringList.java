public final class StringList
{
    public int selected=0;
    public String[] items;
    /**
     * Copies the array, so later changes to source don't alter items.
     */
    public StringList(String[] source)
    {
        this();
        items=new String[source.length];
        System.arraycopy(source,0,items,0,source.length);
    }
    public StringList(){}
}
