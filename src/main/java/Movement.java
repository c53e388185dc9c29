/*
 * The neighbour's current errand: the object he walks to (pose), the state he acts in there
 * (direction), the areas he passes on the way (path[0] is the index of the next one, path[1..]
 * the areas in order) and whether he climbs onto the object first (flip).
 */
public final class Movement {
    byte pose;
    byte direction;
    byte[] path;
    boolean flip;
}
