/**
 * Feeds items onto a Track through a fixed 10-slot FIFO of item types. spawn starts an item only
 * when the track is idle and a free slot lines up. advance then walks the item along nine fixed
 * screen points before place stores it in the track slot and counts it unless it is a drop.
 */
public final class Dispenser
{
    public static int[] queue = new int[10];
    public static int queueSize = 0;
    public static Track track;
    public int ticks = 0;
    public static boolean active = false;
    public static Item current;
    private static int step;

    private static final int[] spawnX = {50,49,48,47,46,45,44,43,42};
    private static final int[] spawnY = {5,6,7,8,9,10,12,13,14};

    public static void enqueue(int item)
    {
        // A full queue silently discards the new item.
        if (queueSize < queue.length)
        {
            queue[queueSize++] = item;
        }
    }

    public static void dequeue()
    {
        // Shifts remaining entries down by one; on an empty queue the count goes to -1 then back
        // to 0.
        queueSize--;
        if (queueSize > 0)
        {
            for (int i = 0; i < queueSize; i++)
            {
                queue[i] = queue[i + 1];
            }
        }
        else
        {
            queueSize = 0;
        }
    }

    public static void spawn()
    {
        active = false;
        if (track.state == 0)
        {
            // Example: phase 59 gives (149 - 59) % 80 = 10, slot 1.
            int position = (149 - track.phase) % 80;
            if (position % 10 == 0)
            {
                int slot = position / 10;
                if (track.items[slot] == null)
                {
                    GameLoop.playSound(1);
                    current = new Item(queue[0]);
                    dequeue();
                    current.y = 5;
                    current.x = 50;
                    active = true;
                    step = 0;
                }
            }
        }
    }

    public static void advance()
    {
        step++;
        if (step > 8)
        {
            place();
        }
        else
        {
            current.x = spawnX[step];
            current.y = spawnY[step];
        }
    }

    private static void place()
    {
        int slot = ((140 - track.phase) % 80) / 10;
        track.items[slot] = current;
        if (current.type != 9)
        {
            track.itemCount++;
        }
        active = false;
    }
}
