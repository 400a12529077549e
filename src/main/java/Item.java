/**
 * Holds one piece's type code and screen position; tracks treat type 9 as a drop.
 */
public final class Item
{
    public int type;
    public int x;
    public int y;

    public Item(int type)
    {
        this.type = type;
    }
}
