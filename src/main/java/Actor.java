/*
 * Shared base of the player (PlayerCharacter) and the neighbour (Hero): the house geometry both
 * walk in, and the state fields each of them moves by.
 */
public abstract class Actor {
    /**
     * One row per area: left x, right x, floor y. Areas 0 to 2 are the top floor, 3 and 5 the
     * middle floor, 4 the ground floor and 6 the balcony that only some levels open.
     */
    static final short[][] areaBounds = {
        {0, 230, 105}, {230, 320, 105}, {320, 490, 105},
        {0, 230, 220}, {210, 544, 245}, {420, 544, 218}, {440, 544, 130}
    };
    /**
     * For direction 0 (up) and 1 (down), three exit slots per area; -1 is an empty slot.
     */
    static final byte[][] exitIds = {
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1, 2, 3, 4, -1, -1, -1, 6, -1, -1},
        {0, -1, -1, 1, 5, -1, 3, 6, -1, 2, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1}
    };
    /**
     * One row per exit: low x, high x and the centre x where the move between areas happens.
     */
    static final short[][] exitBounds = {
        {120, 166, 143}, {202, 250, 226}, {205, 239, 222}, {380, 420, 400},
        {425, 470, 448}, {270, 290, 280}, {440, 459, 450}
    };
    /**
     * The area each exit leads to, going up (row 0) or down (row 1).
     */
    static final byte[][] exitRooms = {
        {0, 1, 3, 2, 5, 1, 2},
        {3, 3, 4, 4, 4, 4, 6}
    };

    byte state;
    byte prevState;
    byte nextState;
    byte lastState;
    int counter;
    byte[] frames;
    int spriteFrame;
    int subX;
    int subY;
    int renderX;
    int renderY;
    int resX;
    byte lane;
    byte laneLast;
    byte direction;
    boolean flipped;
    boolean betweenAreas;
    boolean engaged;
    int frameIndex;
    int frame;
    byte[] animation;
    int posX;
    int posY;
    int drawX;
    int drawY;
    int targetX;
    int targetY;
    int groundY;
    boolean moving;
    boolean facingRight;
    byte area;
    byte moveDir;
    byte exitId;
}
