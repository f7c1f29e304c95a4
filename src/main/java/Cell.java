/*
 * Places one piece on a three-dimensional grid and draws it either as a wireframe of unit cubes or
 * as a sprite, depending on the kind chosen by its factory. Every origin setter recomputes the
 * depth key and the cached screen position, so moving the piece keeps both current. Wireframe
 * pieces hold one offset triple per cube. Rotations transform these triples in place and then
 * recompute which of the twelve edges of each cube stay visible. drawFront handles some kinds and
 * drawBack the others, so a caller draws each cell through both passes.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell {
    /**
     * Supplies the grid-to-screen mapping: cellX and cellY for the main view, and altCellX and
     * altCellY for the alternate view used by the underlay at level 0 and by camera -1.
     */
    private BlockGame projection;
    /**
     * 0 is wireframe, 1 sprite array, 2 overlay and 3 underlay; the factories fix it, and every
     * switch in this class branches on it.
     */
    private int kind;
    private int rotation;
    private int originX;
    private int originY;
    private int originZ;
    /**
     * Cached projection of the origin, refreshed by updateScreenCoords after each origin change;
     * the sprite kinds are drawn at this point.
     */
    private int screenX;
    private int screenY;
    /**
     * Ordering key from BlockGame.cellIndex of the current origin, recomputed by every origin
     * setter.
     */
    private int depth;
    /**
     * Drawn by the overlay and underlay kinds, so it must be attached before those cells are
     * painted.
     */
    private Sprite2 sprite;
    /**
     * Indexed by originZ for the sprite-array kind, with one sprite per level.
     */
    private Sprite2[] sprites;
    /**
     * Working copy of the offset triples (x, y, z per cube, relative to the origin); rotations
     * change it in place.
     */
    private int[] vertices;
    private int[] sourceVertices;
    /**
     * Twelve flags per cube, one per EDGE_OFFSETS entry, stored at index cube * 12 + edge.
     */
    private boolean[] visibleEdges;
    private int vertexCount;
    private int spriteIndex;
    // Start and end offsets (x, y, z, x, y, z) of the 12 edges of a unit cube.
    private static final int[] EDGE_OFFSETS = new int[]{
            0, 0, 0, 1, 0, 0,
            1, 0, 0, 1, 1, 0,
            1, 1, 0, 0, 1, 0,
            0, 1, 0, 0, 0, 0,
            0, 0, -1, 1, 0, -1,
            1, 0, -1, 1, 1, -1,
            1, 1, -1, 0, 1, -1,
            0, 1, -1, 0, 0, -1,
            0, 0, 0, 0, 0, -1,
            1, 0, 0, 1, 0, -1,
            1, 1, 0, 1, 1, -1,
            0, 1, 0, 0, 1, -1
    };

    /**
     * A wireframe cell draws nothing until setVertices supplies its cubes.
     */
    public static Cell createWireframe(BlockGame proj) {
        return new Cell(proj, 0);
    }

    /**
     * The array is held as given, not copied.
     */
    public static Cell createSpriteArray(BlockGame proj, Sprite2[] sprites) {
        Cell c = new Cell(proj, 1);
        c.sprites = sprites;
        return c;
    }

    public static Cell createSpriteOverlay(BlockGame proj) {
        return new Cell(proj, 2);
    }

    public static Cell createSpriteUnderlay(BlockGame proj) {
        return new Cell(proj, 3);
    }

    /**
     * The origin starts at 0,0,0, but depth and screen position stay 0 until a setter runs, so
     * callers position the cell before drawing it.
     */
    private Cell(BlockGame proj, int kind) {
        this.kind = kind;
        this.projection = proj;
    }

    public final int getKind() { return this.kind; }

    /**
     * Each setter recomputes depth and screen position, so this does that work three times; only
     * the state after the z setter counts.
     */
    public final void setPosition(int x, int y, int z) {
        this.setOriginX(x);
        this.setOriginY(y);
        this.setOriginZ(z);
    }

    public final void setRotation(int r) { this.rotation = r; }

    public final int getRotation() { return this.rotation; }

    /**
     * Overlay and underlay add half of the projection's sprite offset for the level, centring the
     * sprite on the cell. The underlay is drawn one level lower (originZ 3 is drawn at level 2),
     * and at level 0 it switches to the alternate projection instead of using level -1.
     */
    private void updateScreenCoords() {
        switch (this.kind) {
            case 2:
                this.screenX = this.projection.cellX(this.originX, this.originZ);
                this.screenY = this.projection.cellY(this.originY, this.originZ);
                this.screenX += this.projection.getSpriteX(this.originZ) / 2;
                this.screenY += this.projection.getSpriteY(this.originZ) / 2;
                break;
            case 3:
                if (this.originZ == 0) {
                    this.screenX = this.projection.altCellX(this.originX, this.originZ);
                    this.screenY = this.projection.altCellY(this.originY, this.originZ);
                    this.screenX += this.projection.getAltSpriteX(this.originZ) / 2;
                    this.screenY += this.projection.getAltSpriteY(this.originZ) / 2;
                } else {
                    this.screenX = this.projection.cellX(this.originX, this.originZ - 1);
                    this.screenY = this.projection.cellY(this.originY, this.originZ - 1);
                    this.screenX += this.projection.getSpriteX(this.originZ - 1) / 2;
                    this.screenY += this.projection.getSpriteY(this.originZ - 1) / 2;
                }
                break;
            default:
                this.screenX = this.projection.cellX(this.originX, this.originZ);
                this.screenY = this.projection.cellY(this.originY, this.originZ);
        }
    }

    public final void setOriginX(int x) {
        this.originX = x;
        this.depth = BlockGame.cellIndex(this.originX, this.originY, this.originZ);
        this.updateScreenCoords();
    }

    public final void setOriginY(int y) {
        this.originY = y;
        this.depth = BlockGame.cellIndex(this.originX, this.originY, this.originZ);
        this.updateScreenCoords();
    }

    public final void setOriginZ(int z) {
        this.originZ = z;
        this.depth = BlockGame.cellIndex(this.originX, this.originY, this.originZ);
        this.updateScreenCoords();
    }

    public final int getOriginX() { return this.originX; }

    public final int getOriginY() { return this.originY; }

    public final int getOriginZ() { return this.originZ; }

    public final int getDepth() { return this.depth; }

    /**
     * Draws only wireframe and overlay cells; sprite-array and underlay cells are drawn by
     * drawBack.
     */
    public final void drawFront(Graphics g) {
        switch (this.kind) {
            case 0:
                // Each visible edge is placed at origin plus cube offset plus edge offset, and
                // each endpoint is projected at its own level.
                for (int v = 0; v < this.vertexCount; v++) {
                for (int e = 0; e < 12; e++) {
                if (this.visibleEdges[v * 12 + e]) {
                int x1 = this.originX + this.getEdgeStart(v, e, 0);
                int y1 = this.originY + this.getEdgeStart(v, e, 1);
                int z1 = this.originZ + this.getEdgeStart(v, e, 2);
                int x2 = this.originX + this.getEdgeEnd(v, e, 0);
                int y2 = this.originY + this.getEdgeEnd(v, e, 1);
                int z2 = this.originZ + this.getEdgeEnd(v, e, 2);
                // Edges with an endpoint at a negative level are skipped. Because each cube's back
                // face sits at z - 1, a cube at level 0 loses its back face and its depth edges.
                if (z2 >= 0 && z1 >= 0) {
                    int sx1 = this.projection.cellX(x1, z1);
                    int sy1 = this.projection.cellY(y1, z1);
                    int sx2 = this.projection.cellX(x2, z2);
                    int sy2 = this.projection.cellY(y2, z2);
                    // Three lines shifted by -1, 0 and +1 pixels on both axes make a three-pixel
                    // stroke whose centre has its own colour.
                    g.setColor(16588550);
                    g.drawLine(sx1 - 1, sy1 - 1, sx2 - 1, sy2 - 1);
                    g.setColor(16580352);
                    g.drawLine(sx1, sy1, sx2, sy2);
                    g.setColor(16588550);
                    g.drawLine(sx1 + 1, sy1 + 1, sx2 + 1, sy2 + 1);
                }
            }
        }
    }

                break;
            case 2:
                // The overlay is hidden while BlockGame.columnActive[0] is set; its frame index is
                // the level, so originZ 2 shows frame 2.
                if (!BlockGame.columnActive[0]) {
                    this.sprite.setFrameIndex(this.originZ);
                    this.sprite.offsetX = this.screenX;
                    this.sprite.offsetY = this.screenY;
                    this.sprite.draw(g);
        }
    }
    }

    /**
     * Draws only sprite-array and underlay cells, the kinds that drawFront leaves out.
     */
    public final void drawBack(Graphics g) {
        switch (this.kind) {
            case 1:
                // The frame is originX + 5 * originY on the level's sprite, so originX 2 and
                // originY 3 pick frame 17, and each row spans five frames.
                this.sprites[this.originZ].setFrameIndex(this.originX + 5 * this.originY);
                this.sprites[this.originZ].offsetX = this.screenX;
                this.sprites[this.originZ].offsetY = this.screenY;
                this.sprites[this.originZ].draw(g);
                break;
            case 3:
                // The underlay is hidden while BlockGame.columnActive[2] is set.
                if (!BlockGame.columnActive[2]) {
                this.sprite.setFrameIndex(this.originZ);
                this.sprite.offsetX = this.screenX;
                this.sprite.offsetY = this.screenY;
                this.sprite.draw(g);
        }
    }
    }

    /**
     * id is only stored for getSpriteIndex; drawing uses spr alone.
     */
    public final void attachSprite(Sprite2 spr, int id) {
        this.sprite = spr;
        this.spriteIndex = id;
    }

    /**
     * Copies the triples so rotations never alter the caller's array. A length that is not a
     * multiple of 3 drops the leftover ints: 7 ints give 2 cubes. Visibility is computed here and
     * again after every rotation.
     */
    public final void setVertices(int[] v) {
        this.sourceVertices = v;
        this.vertices = new int[v.length];
        System.arraycopy(this.sourceVertices, 0, this.vertices, 0, v.length);
        this.vertexCount = this.vertices.length / 3;
        this.visibleEdges = new boolean[this.vertexCount * 12];
        this.updateVisibleEdges();
    }

    public final void moveUp() { this.translate(0, -1, 0); }

    public final void moveDown() { this.translate(0, 1, 0); }

    public final void moveLeft() { this.translate(-1, 0, 0); }

    public final void moveRight() { this.translate(1, 0, 0); }

    public final void moveOut() { this.translate(0, 0, -1); }

    /**
     * Rotations turn only the cube offsets; the origin, depth and screen position stay as they
     * are.
     */
    public final void rotateXBack() { this.applyRotation(FixedMath.rotateXNeg); }

    public final void rotateX() { this.applyRotation(FixedMath.rotateXPos); }

    public final void rotateY() { this.applyRotation(FixedMath.rotateYPos); }

    public final void rotateYBack() { this.applyRotation(FixedMath.rotateYNeg); }

    public final void rotateZ() { this.applyRotation(FixedMath.rotateZPos); }

    public final void rotateZBack() { this.applyRotation(FixedMath.rotateZNeg); }

    /**
     * Each triple is transformed in place by FixedMath with the given table. Edges are then
     * recomputed, because the unit-cube edge offsets do not rotate with the cubes, so different
     * edges now meet.
     */
    private void applyRotation(int[] rot) {
        for (int v = 0; v < this.vertexCount; v++) {
            FixedMath.transformVector(this.vertices, v * 3, rot);
        }
        this.updateVisibleEdges();
    }

    /**
     * Goes through the setters so depth and screen position follow the move.
     */
    private void translate(int dx, int dy, int dz) {
        this.setOriginX(this.originX + dx);
        this.setOriginY(this.originY + dy);
        this.setOriginZ(this.originZ + dz);
    }

    // Hides every edge that is shared with another cube of the same shape.
    private void updateVisibleEdges() {
        // All flags are reset first, so an edge hidden before a rotation can reappear.
        for (int i = 0; i < this.visibleEdges.length; i++) {
            this.visibleEdges[i] = true;
        }
        for (int v = 0; v < this.vertexCount; v++) {
            for (int e = 0; e < 12; e++) {
                // An edge is compared with every other edge whatever that edge's flag, so both
                // members of a shared pair end up hidden. Take cubes at (0,0,0) and (1,0,0): edge
                // 1 of the first runs from (1,0,0) to (1,1,0), and edge 3 of the second runs from
                // (1,1,0) to (1,0,0). That is a reversed match, so both are hidden.
                if (this.visibleEdges[v * 12 + e]) {

                    final int startX = this.getEdgeStart(v, e, 0);
                    final int startY = this.getEdgeStart(v, e, 1);
                    final int startZ = this.getEdgeStart(v, e, 2);
                    final int endX = this.getEdgeEnd(v, e, 0);
                    final int endY = this.getEdgeEnd(v, e, 1);
                    final int endZ = this.getEdgeEnd(v, e, 2);
                    boolean shared = false;

                    for (int otherVertex = 0; otherVertex < this.vertexCount; otherVertex++) {
                        for (int otherEdge = 0; otherEdge < 12; otherEdge++) {
                            // Skips comparing an edge with itself; two identical offsets still
                            // mark all of their edges as shared.
                            if (otherVertex != v || otherEdge != e) {
                                int otherStartX = this.getEdgeStart(otherVertex, otherEdge, 0);
                                int otherStartY = this.getEdgeStart(otherVertex, otherEdge, 1);
                                int otherStartZ = this.getEdgeStart(otherVertex, otherEdge, 2);
                                int otherEndX = this.getEdgeEnd(otherVertex, otherEdge, 0);
                                int otherEndY = this.getEdgeEnd(otherVertex, otherEdge, 1);
                                int otherEndZ = this.getEdgeEnd(otherVertex, otherEdge, 2);
                                // Each axis accepts either direction on its own, so a reversed
                                // edge still matches.
                                boolean sameX = startX == otherStartX && endX == otherEndX || startX == otherEndX && endX == otherStartX;
                                boolean sameY = startY == otherStartY && endY == otherEndY || startY == otherEndY && endY == otherStartY;
                                boolean sameZ = startZ == otherStartZ && endZ == otherEndZ || startZ == otherEndZ && endZ == otherStartZ;
                                if (sameX && sameY && sameZ) {
                                    shared = true;
                                    break;
                                }
                            }
                        }
                        if (shared) {break;}
                    }
                    this.visibleEdges[v * 12 + e] = !shared;
                }
            }
        }
    }

    /**
     * Draws one cube's visible edges flattened onto a single level. The z components are ignored,
     * and both endpoints are projected at level camera, or at level 0 through the alternate
     * projection when camera is -1. The lines are one pixel wide.
     */
    public final void drawEdge(Graphics g, int vertex, int camera) {
        for (int s = 0; s < 12; s++) {
            if (this.visibleEdges[vertex * 12 + s]) {
                int z = camera;
                if (camera == -1) {z = 0;}
                int x1 = this.originX + this.getEdgeStart(vertex, s, 0);
                int y1 = this.originY + this.getEdgeStart(vertex, s, 1);
                int x2 = this.originX + this.getEdgeEnd(vertex, s, 0);
                int y2 = this.originY + this.getEdgeEnd(vertex, s, 1);
                int sx1, sy1, sx2, sy2;
                if (camera == -1) {
                    sx1 = this.projection.altCellX(x1, z);
                    sy1 = this.projection.altCellY(y1, z);
                    sx2 = this.projection.altCellX(x2, z);
                    sy2 = this.projection.altCellY(y2, z);
                } else {
                    sx1 = this.projection.cellX(x1, z);
                    sy1 = this.projection.cellY(y1, z);
                    sx2 = this.projection.cellX(x2, z);
                    sy2 = this.projection.cellY(y2, z);
                }
                g.setColor(16711680);
                g.drawLine(sx1, sy1, sx2, sy2);
            }
        }
    }

    /**
     * Outlines the unit square at the origin, projected at level camera. For -1, the main
     * projection is computed first and then replaced by the alternate one at level 0. The four
     * lines join the corners around the square without any diagonal.
     */
    public final void drawFaceOutline(Graphics g, int camera) {
        int z = camera;
        if (camera == -1) {z = 0;}
        int sx1, sy1, sx2, sy2, sx3, sy3, sx4, sy4;
        sx1 = this.projection.cellX(this.originX, z);
        sy1 = this.projection.cellY(this.originY, z);
        sx2 = this.projection.cellX(this.originX + 1, z);
        sy2 = this.projection.cellY(this.originY, z);
        sx3 = this.projection.cellX(this.originX, z);
        sy3 = this.projection.cellY(this.originY + 1, z);
        sx4 = this.projection.cellX(this.originX + 1, z);
        sy4 = this.projection.cellY(this.originY + 1, z);
        if (camera == -1) {
            sx1 = this.projection.altCellX(this.originX, z);
            sy1 = this.projection.altCellY(this.originY, z);
            sx2 = this.projection.altCellX(this.originX + 1, z);
            sy2 = this.projection.altCellY(this.originY, z);
            sx3 = this.projection.altCellX(this.originX, z);
            sy3 = this.projection.altCellY(this.originY + 1, z);
            sx4 = this.projection.altCellX(this.originX + 1, z);
            sy4 = this.projection.altCellY(this.originY + 1, z);
        }
        g.setColor(16711680);
        g.drawLine(sx1, sy1, sx2, sy2);
        g.drawLine(sx2, sy2, sx4, sy4);
        g.drawLine(sx1, sy1, sx3, sy3);
        g.drawLine(sx3, sy3, sx4, sy4);
    }

    /**
     * Offset of an edge's start along one axis, relative to the origin: cube (2,0,0), edge 1, axis
     * 0 gives 2 + 1 = 3.
     */
    private int getEdgeStart(int vertex, int edge, int axis) {
        return this.vertices[vertex * 3 + axis] + EDGE_OFFSETS[edge * 6 + axis];
    }

    /**
     * Like getEdgeStart, but reads the end half of the six-value edge entry.
     */
    private int getEdgeEnd(int vertex, int edge, int axis) {
        return this.vertices[vertex * 3 + axis] + EDGE_OFFSETS[edge * 6 + 3 + axis];
    }

    public final int getVertexCount() { return this.vertexCount; }

    /**
     * Absolute grid position of a cube, including all rotations applied so far.
     */
    public final int getVertexX(int i) { return this.originX + this.vertices[i * 3]; }

    public final int getVertexY(int i) { return this.originY + this.vertices[i * 3 + 1]; }

    public final int getVertexZ(int i) { return this.originZ + this.vertices[i * 3 + 2]; }

    public final int getSpriteIndex() { return this.spriteIndex; }

    public final boolean isWireframe() { return this.kind == 0; }

    public final boolean isOverlay() { return this.kind == 2; }

    public final boolean isSpriteArray() { return this.kind == 1; }

    public final boolean isUnderlay() { return this.kind == 3; }
}
