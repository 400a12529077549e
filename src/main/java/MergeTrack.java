/**
 * Joins two items from feeder tracks into one. Track.moveItem puts up to two items into slots and
 * sets state 1; update then steps the first item along a corner curve and a straight run, then the
 * second, and when the second stops it resolves the pair. animateIncoming, once the neighbor is
 * idle with a free slot aligned, carries slots[0] (with slots[1] trailing) around a corner, and
 * passToNeighbor places it in the neighbor ring and shifts slots[1] forward. Both methods share
 * state, phase and counter.
 */
public final class MergeTrack extends Track
{
    public Item[] slots = new Item[2];
    private int counter;

    public MergeTrack(int x, int y, int spin)
    {
        super(x, y, spin);
    }

    public void update()
    {
        switch (state)
        {
            case 0:
                // Idle state
                break;
            case 1:
                // State is cleared first and set back to 1 only while an animation step remains,
                // so the animation ends on the first call where no branch applies.
                state = 0;

                switch (itemCount)
                {
                    case 1:
                        phase++;

                        if (phase < 10)
                        {
                            // Reversed corner tables: phase 1 puts the item at x + 1, y - 21 and
                            // phase 9 at x + 9, y - 12.
                            slots[0].x = x + cornerDy[9 - phase];
                            slots[0].y = y - cornerDx[9 - phase];
                            state = 1;
                        }
                        else if (phase < 22)
                        {
                            slots[0].y = 118;
                            // Phases 10-21 hold y at 118 and add 2 to x each step, 24 pixels in
                            // all.
                            slots[0].x += 2;
                            state = 1;
                        }
                        break;

                    case 2:
                        counter++;

                        if (counter < 10)
                        {
                            slots[1].x = x + cornerDy[9 - counter];
                            slots[1].y = y - cornerDx[9 - counter];
                            state = 1;
                        }
                        else if (counter < 21)
                        {
                            // Counters 10-15 net one pixel per step along y 118 and counters 16-20
                            // two, so the second item covers 6 + 10 = 16 pixels.
                            slots[1].x += 2;
                            if (counter < 16)
                            {
                                slots[1].y = 118;
                                slots[1].x--;
                            }
                            state = 1;
                        }
                        break;
                }

                // Resolution runs once, on the call where the second item's animation finished.
                if (state == 0 && itemCount == 2)
                {
                    // Handle pair interactions

                    if (slots[0].type == slots[1].type)
                    {
                        // Identical pair
                        GameLoop.pieces[4].targetPosition = -GameLoop.pieces[4].lastPosition;
                        GameLoop.state = 11;
                    }
                    else if (slots[0].type != 9 && slots[1].type != 9)
                    {
                        // Non-drop pairs

                        if ((slots[0].type == 0 && slots[1].type == 1) || (slots[0].type == 1 && slots[1].type == 0))
                        {
                            // Types 0 and 1 combine into type 4
                            GameLoop.pieces[4].targetPosition = -GameLoop.pieces[4].lastPosition;
                            GameLoop.state = 11;
                            slots[0].type = 4;
                        }
                        else if ((slots[0].type == 1 && slots[1].type == 2) || (slots[0].type == 2 && slots[1].type == 1))
                        {
                            // Types 1 and 2 combine into type 5
                            GameLoop.pieces[4].targetPosition = -GameLoop.pieces[4].lastPosition;
                            GameLoop.state = 11;
                            slots[0].type = 5;
                        }
                        else if ((slots[0].type == 2 && slots[1].type == 3) || (slots[0].type == 3 && slots[1].type == 2))
                        {
                            // Types 2 and 3 combine into type 6
                            GameLoop.pieces[4].targetPosition = -GameLoop.pieces[4].lastPosition;
                            GameLoop.state = 11;
                            slots[0].type = 6;
                        }
                        else if ((slots[0].type == 3 && slots[1].type == 0) || (slots[0].type == 0 && slots[1].type == 3))
                        {
                            // Types 3 and 0 combine into type 7
                            GameLoop.pieces[4].targetPosition = -GameLoop.pieces[4].lastPosition;
                            GameLoop.state = 11;
                            slots[0].type = 7;
                        }
                        else
                        {
                            // Pair does not combine; keep both items
                            break;
                        }
                    }
                    else
                    {
                        // Pair containing a drop
                        slots[0].type = 9;
                    }

                    // Reached by every merging outcome; a pair that does not combine leaves
                    // through the break above, keeping itemCount at 2 and counter unchanged.
                    slots[1] = null;
                    itemCount--;
                    counter = 0;
                }
                break;
        }
    }

    public void animateIncoming()
    {
        int slotIndex;

        switch (state)
        {
            case 0:
                // Idle state
                if (neighbor.state == 0)
                {
                    // Example: neighbor.phase 29 gives (109 - 29) % 80 = 0, slot 0.
                    slotIndex = (109 - neighbor.phase) % 80;

                    if (slotIndex % 10 == 0)
                    {
                        slotIndex /= 10;

                        if (neighbor.items[slotIndex] == null)
                        {
                            // State 3 reads slots[0], so this expects at least one held item.
                            state = 3;
                            phase = 0;
                            counter = 0;
                        }
                    }
                }
                break;

            case 3:
                // Animate items towards the neighbor

                if (phase > 9)
                {
                    // The call after phase 9 performs the hand-off instead of another move.
                    phase = 0;
                    state = 0;
                    passToNeighbor();
                }
                else
                {
                    // Phase 0 places the item at x + 35, y - 12; phase 9 at x + 44, y - 22.
                    slots[0].x = x + 44 - cornerDy[phase];
                    slots[0].y = y - cornerDx[phase];

                    if (itemCount > 1 && phase < 7) // second item follows the first
                    {
                        // Only x is set, so slots[1] keeps its y; after phase 6 it stops
                        // following.
                        slots[1].x = slots[0].x - 8;
                    }
                    phase++;
                }
                break;
        }
    }

    private void passToNeighbor()
    {
        // Targets the neighbor slot at offset 11–20. The neighbor (loop 3) has turned back eleven
        // steps since the check, so this is the slot found empty at 29, now at 18. The neighbor's
        // itemCount skips drops, matching Track.
        int slotIndex = ((100 - neighbor.phase) % 80) / 10;
        // Example: neighbor.phase 5 gives (100 - 5) % 80 = 15, slot 1.
        neighbor.items[slotIndex] = slots[0];
        if (slots[0].type != 9)
        {
            neighbor.itemCount++;
        }
        // Unlike the neighbor's count, this count drops for drops too.
        itemCount--;

        if (itemCount == 0)
        {
            slots[0] = null;
        }
        else
        {
            // Shifts the second item forward so a following animateIncoming carries it.
            slots[0] = slots[1];
            slots[1] = null;
        }
        state = 0;
    }
}
