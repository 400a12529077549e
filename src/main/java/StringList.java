public final class StringList
{
    public int selected=0;
    public String[] items;
    /**
     * Copies the array, so later changes to q don't alter items.
     */
    public StringList(String[] q)
    {
        this();
        items=new String[q.length];
        System.arraycopy(q,0,items,0,q.length);
    }
    public StringList(){}
}
