/*
 * Moves up to eight items around a ring of 80 steps centred on (x, y), with slots 10 steps apart
 * and phase shifting them all together. update places each item from the offset tables, reshapes
 * the stretch facing the neighbor with the corner tables, and hands items across at the facing
 * point through moveItem, which moves, swaps or destroys items and adjusts both itemCount values.
 * State 2 runs a shrink-and-clear sequence driven by timer. moveDrops separately makes drop items
 * fall off the screen.
 */
import java.util.Random;

public class Track
{
    public Item[] items = new Item[8];
    public Track neighbor;
    public int x;
    public int y;
    public int phase;
    public int spin;
    /**
     * Set after a hand-off so this track makes no further hand-off until its update ends; the
     * neighbor's flag is set too.
     */
    public boolean moved = false;
    public int state = 0;
    /**
     * Countdown for state 2, restored to 10 when that sequence ends.
     */
    public int timer = 10;
    public int lastPosition;
    public int targetPosition;

    // Offset tables for circular movement animation
    public static final int[] xOffsets =
    {
        15,15,15,14,14,14,13,13,12,11,10,9,8,7,6,5,4,3,2,1,
        -1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12,-13,-13,-14,-14,-14,-15,-15,-15,-15,-15,-15,
        -14,-14,-14,-13,-13,-12,-11,-10,-9,-8,-7,-6,-5,-4,-3,-2,-1,1,2,3,4,5,6,7,8,9,10,11,12,13,13,14,14,14,15,15,15
    };

    /**
     * Together with xOffsets, 80 entries per ring: offset 0 lies right of centre at (15, 1), 20
     * below, 40 left and 60 above, so a rising offset runs clockwise on screen.
     */
    public static final int[] yOffsets =
    {
        1,2,3,4,5,6,7,8,9,10,11,12,13,13,14,14,14,15,15,15,15,15,15,
        14,14,14,13,13,12,11,10,9,8,7,6,5,4,3,2,1,-1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12,-13,-13,-14,-14,-14,-15,-15,-15,-15,-15,-15,
        -14,-14,-14,-13,-13,-12,-11,-10,-9,-8,-7,-6,-5,-4,-3,-2,-1
    };

    /**
     * Corner paths used near the neighbor; index 9 gives the point 22 pixels out along the axis,
     * index 0 the point 12 out and 9 aside.
     */
    public static final int[] cornerDx = {12,13,14,16,17,18,19,20,21,22};
    public static final int[] cornerDy = {9,8,7,6,5,4,3,2,1,0};

    public int itemCount;
    private static Random random = new Random();

    public Track(int x, int y, int spin)
    {
        this.x = x;
        this.y = y;
        this.spin = spin;
    }

    public void update()
    {
        if (state == 2)
        {
            // Timer drops before positions are computed, so the first shrink frame already scales
            // by 9/10; items are drawn scaled for timers 9 to 3, removed at 2, and the state ends
            // seven calls later at -5.
            timer--;

            if (timer == 2)
            {
                // Clear items when timer reaches 2
                for (int i = 0; i < 8; i++)
                {
                    items[i] = null;
                }
            }
            else if (timer <= -5)
            {
                // Reset state after timer reaches -5
                state = 0;

                if (lastPosition != targetPosition)
                {
                    lastPosition = -1;
                    GameLoop.state = 11;
                }

                timer = 10; // Reset timer to 10
                GameCanvas.needsRedraw = true;
            }
        }

        // Update item positions
        for (int i = 0; i < 8; i++)
        {
            if (items[i] != null)
            {
                Item item = items[i];
                // Slot i sits 10 steps ahead of slot i-1; e.g. slot 3 at phase 5 is at offset 35.
                int offset = (i * 10 + phase) % 80;

                if (state == 2)
                {
                    // During animation, scale the offsets by the timer
                    item.x = x + (xOffsets[offset] * timer) / 10;
                    item.y = y + (yOffsets[offset] * timer) / 10;
                }
                else
                {
                    // Normal positioning based on xOffsets and yOffsets
                    item.x = x + xOffsets[offset];
                    item.y = y + yOffsets[offset];
                }

                // Adjust positions for corners and track transitions
                if (neighbor != null)
                {
                    if (neighbor.x > x)
                    {
                        // Neighbor lies to the right
                        if (offset < 10)
                        {
                            // Offset 0 gives x + 22, y, pushing the hand-off point 7 pixels beyond
                            // the plain ring toward the neighbor.
                            item.x = x + cornerDx[9 - offset];
                            item.y = y + cornerDy[9 - offset];
                        }
                        else if (offset > 70)
                        {
                            item.x = x + cornerDx[offset - 71];
                            item.y = y - cornerDy[offset - 71];
                        }

                        // Each direction hands off at the point facing the neighbor and targets
                        // the opposite point of its ring: 0 to 40 here, 20 to 60, 40 to 0, 60 to
                        // 20.
                        if (!moved && offset == 0)
                        {
                            moveItem(i, 40);
                        }
                    }
                    else if (neighbor.y > y)
                    {
                        // Neighbor lies below
                        if (offset >= 20 && offset < 30)
                        {
                            item.x = x - cornerDy[29 - offset];
                            item.y = y + cornerDx[29 - offset];
                        }
                        else if (offset < 20 && offset > 10)
                        {
                            item.x = x + cornerDy[offset - 11];
                            item.y = y + cornerDx[offset - 11];
                        }

                        if (!moved && offset == 20)
                        {
                            moveItem(i, 60);
                        }
                    }
                    else if (neighbor.x < x)
                    {
                        // Neighbor lies to the left
                        if (offset >= 40 && offset < 50)
                        {
                            item.x = x - cornerDx[49 - offset];
                            item.y = y - cornerDy[49 - offset];
                        }
                        else if (offset < 40 && offset > 30)
                        {
                            item.x = x - cornerDx[offset - 31];
                            item.y = y + cornerDy[offset - 31];
                        }

                        if (!moved && offset == 40)
                        {
                            moveItem(i, 0);
                        }
                    }
                    else
                    {
                        // Neighbor lies above
                        if (offset >= 60 && offset < 70)
                        {
                            item.x = x + cornerDy[69 - offset];
                            item.y = y - cornerDx[69 - offset];
                        }
                        else if (offset < 60 && offset > 50)
                        {
                            item.x = x - cornerDy[offset - 51];
                            item.y = y - cornerDx[offset - 51];
                        }

                        if (!moved && offset == 60)
                        {
                            moveItem(i, 20);
                        }
                    }
                }
            }
        }

        // Cleared here so the next update may hand off again.
        moved = false;
    }

    // Handles drop item movement
    public boolean moveDrops()
    {
        boolean anyDrop = false;

        for (int i = 0; i < 8; i++)
        {
            if (items[i] != null && items[i].type == 9) // drop item
            {
                // Java remainder keeps the dividend's sign, so sideways drift is -2 to 2 and the
                // fall 1 to 3 pixels per call.
                int dropX = random.nextInt()%3;
                int dropY = random.nextInt()%2 + 2;
                anyDrop = true;

                items[i].y += dropY;
                items[i].x += dropX;

                // A drop that leaves through the bottom or left edge is removed but still makes
                // the result true.
                if (items[i].y > 128 || items[i].x < -2)
                {
                    items[i] = null; // Remove item when it leaves the screen
                }
            }
        }
        return(anyDrop);
    }

    // Handles item movement to next track
    private void moveItem(int index, int offset)
    {
        // Nothing moves unless the neighbor is idle. Only non-drop items change this track's
        // itemCount. The merge track takes at most two items, and only from a track with spin above 0.
        if (neighbor.state == 0)
        {
            Item item = items[index];

            // Merge hand-offs set state 1 so MergeTrack.update starts animating the new item in
            // slots[itemCount].
            if (neighbor == GameLoop.mergeTrack)
            {
                // Move to the merge track if possible
                if (spin > 0 && GameLoop.mergeTrack.itemCount < 2)
                {
                    GameLoop.mergeTrack.slots[GameLoop.mergeTrack.itemCount] = item;
                    GameLoop.mergeTrack.itemCount++;
                    GameLoop.mergeTrack.state = 1;

                    if (item.type != 9)
                    {
                        itemCount--;
                    }

                    items[index] = null;
                }
            }
            else
            {
                int targetIndex = -1;

                if (offset % 10 == 0)
                {
                    // Example: offset 40 with neighbor.phase 5 gives (80 + 40 - 5) % 80 = 35, slot
                    // 3; adding 80 keeps the dividend non-negative while phase is at most 80 +
                    // offset.
                    targetIndex = ((80 + offset - neighbor.phase) % 80) / 10;
                }
                else
                {
                    targetIndex = ((80 + offset + 2 - neighbor.phase) % 80) / 10;
                }

                if (neighbor.items[targetIndex] == null)
                {
                    // If the target slot is empty, move the item
                    if (item.type != 9)
                    {
                       itemCount--;
                       neighbor.itemCount++;
                    }

                    items[index] = null;
                }
                else if (items[index].type == 9 && neighbor.items[targetIndex].type != 9)
                {
                    // A drop destroys the neighbor's block
                    neighbor.items[targetIndex] = null;
                    neighbor.itemCount--;
                    GameLoop.playSound(6);
                }
                else if (neighbor.items[targetIndex].type == 9 && items[index].type != 9)
                {
                    // The neighbor's drop destroys this block
                    item = null;
                    itemCount--;
                    GameLoop.playSound(6);
                }

                // The exchange covers each case: an empty target moves the item over; a drop that
                // destroyed a block lands in the neighbor slot and leaves this one empty; a block
                // destroyed by the neighbor's drop pulls that drop back here; two items of the
                // same kind trade places with no count change.
                items[index] = neighbor.items[targetIndex];
                neighbor.items[targetIndex] = item;

                moved = true;
                neighbor.moved = true;
            }
        }
    }
}
