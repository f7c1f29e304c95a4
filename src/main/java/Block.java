/*
 * Models one piece or marker on a 3D grid and draws it through the host BlockGame's projection
 * methods. A factory fixes one of four types: 0 draws a wireframe of unit cubes, 1 draws a frame
 * from one of several sprite sheets, and 2 and 3 draw a single sprite frame. Every coordinate
 * change recomputes the depth through BlockGame.cellIndex and the screen anchor, so reads after
 * any setter are current. A wireframe needs setShape first; it keeps its own copy of the cell
 * offsets, which rotations change in place. After each rotation it works out again which of each
 * cell's 12 edges are hidden because another cell shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class Block {
    private BlockGame host;
    /**
     * Fixed by the factory: 0 wireframe, 1 sprite array, 2 sprite, 3 bonus sprite. It chooses the
     * branch in every projection and draw switch.
     */
    private int type;
    private int id;
    private int posX;
    private int posY;
    /**
     * For types 2 and 3 this is also the sprite frame, and for type 1 the index into sprites.
     */
    private int posZ;
    private int screenX;
    private int screenY;
    /**
     * Recomputed by each setter from all three coordinates, so it is only momentarily stale
     * between the separate calls inside setPosition or translate.
     */
    private int depth;
    private Sprite2 sprite;
    private Sprite2[] sprites;
    /**
     * Three ints (x, y, z) per cell, as offsets from posX, posY and posZ. Rotations change these
     * values in place.
     */
    private int[] vertices;
    /**
     * The array given to setShape, kept as it is; rotations only ever touch the copy in
     * vertices.
     */
    private int[] sourceVertices;
    /**
     * Twelve flags per cell, indexed cell * 12 + edge, in the same edge order as cornerOffsets.
     */
    private boolean[] edgeVisible;
    private int cellCount;
    /**
     * Only stored by setSprite and returned by getKind; nothing in this class reads it.
     */
    private int kind;
    // Start and end offsets (x, y, z, x, y, z) of the 12 edges of a unit cube
    private static final int[] cornerOffsets = new int[] { 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0, -1, 1, 1, -1, 1, 1, -1, 0, 1, -1, 0, 1, -1, 0, 0, -1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 1, 0, -1, 1, 1, 0, 1, 1, -1, 0, 1, 0, 0, 1, -1 };

    public static Block createPiece(final BlockGame blockGame) {
        return new Block(blockGame, 0);
    }

    public static Block createTile(final BlockGame blockGame, final Sprite2[] sprites) {
        final Block block;
        (block = new Block(blockGame, 1)).sprites = sprites;
        return block;
    }

    public static Block createPowerUp(final BlockGame blockGame) {
        return new Block(blockGame, 2);
    }

    public static Block createItem(final BlockGame blockGame) {
        return new Block(blockGame, 3);
    }

    private Block(final BlockGame host, final int type) {
        this.type = type;
        this.host = host;
    }

    public final int getType() {
        return this.type;
    }

    public final void setPosition(final int x, final int y, final int z) {
        // Each setter recomputes depth and screen position from the current fields, so the first
        // two calls see a mix of new and old coordinates; only the result after setZ remains.
        this.setX(x);
        this.setY(y);
        this.setZ(z);
    }

    public final void setId(final int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * The result depends on type. Type 2 starts at the cell corner and adds half the piece size at
     * its level, so it sits at the cell centre. Type 3 does the same one level up. Types 0 and 1
     * use the plain corner.
     */
    private void updateScreenPosition() {
        switch (this.type) {
            case 2: {
                this.screenX = this.host.getCellX(this.posX, this.posZ);
                this.screenY = this.host.getCellY(this.posY, this.posZ);
                this.screenX += this.host.getTileWidth(this.posZ) / 2;
                this.screenY += this.host.getTileHeight(this.posZ) / 2;
                break;
            }
            case 3: {
                // At level 0 a bonus sprite uses the getNext* projection instead of the field
                // projection.
                if (this.posZ == 0) {
                    this.screenX = this.host.getNextCellX(this.posX, this.posZ);
                    this.screenY = this.host.getNextCellY(this.posY, this.posZ);
                    this.screenX += this.host.getNextTileWidth(this.posZ) / 2;
                    this.screenY += this.host.getNextTileHeight(this.posZ) / 2;
                    break;
                }
                // Example: posZ 3 projects with level 2, and with piece sizes taken at level 2 as
                // well.
                this.screenX = this.host.getCellX(this.posX, this.posZ - 1);
                this.screenY = this.host.getCellY(this.posY, this.posZ - 1);
                this.screenX += this.host.getTileWidth(this.posZ - 1) / 2;
                this.screenY += this.host.getTileHeight(this.posZ - 1) / 2;
                break;
            }
            default: {
                this.screenX = this.host.getCellX(this.posX, this.posZ);
                this.screenY = this.host.getCellY(this.posY, this.posZ);
                break;
            }
        }
    }

    public final void setX(final int posX) {
        this.posX = posX;
        this.depth = BlockGame.cellIndex(this.posX, this.posY, this.posZ);
        this.updateScreenPosition();
    }

    public final void setY(final int posY) {
        this.posY = posY;
        this.depth = BlockGame.cellIndex(this.posX, this.posY, this.posZ);
        this.updateScreenPosition();
    }

    public final void setZ(final int posZ) {
        this.posZ = posZ;
        this.depth = BlockGame.cellIndex(this.posX, this.posY, this.posZ);
        this.updateScreenPosition();
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getZ() {
        return this.posZ;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final void paintMarker(final Graphics graphics) {
        switch (this.type) {
            case 0: {
                // Edges that updateVisibility hid are skipped, so no line is drawn where two cells
                // of the piece touch.
                for (int cell = 0; cell < this.cellCount; ++cell) {
                    for (int edge = 0; edge < 12; ++edge) {
                        if (this.edgeVisible[cell * 12 + edge]) {
                            // World corner = piece position + cell offset + edge offset. Example:
                            // posX 4, cell x offset 1 and edge 1's start x offset 1 give 6.
                            final int startX = this.posX + this.getCornerStart(cell, edge, 0);
                            final int startY = this.posY + this.getCornerStart(cell, edge, 1);
                            final int startZ = this.posZ + this.getCornerStart(cell, edge, 2);
                            final int endX = this.posX + this.getCornerEnd(cell, edge, 0);
                            final int endY = this.posY + this.getCornerEnd(cell, edge, 1);
                            final int endZ;
                            // An edge with either end below z 0 is left out entirely, not clipped.
                            // For a cell at world z 0, edges 4 to 11 all have an end at z -1, so
                            // only edges 0 to 3 are drawn.
                            if ((endZ = this.posZ + this.getCornerEnd(cell, edge, 2)) >= 0 && startZ >= 0) {
                                final int cellX = this.host.getCellX(startX, startZ);
                                final int cellY = this.host.getCellY(startY, startZ);
                                final int cellX2 = this.host.getCellX(endX, endZ);
                                final int cellY2 = this.host.getCellY(endY, endZ);
                                // Edge is drawn three pixels thick with a darker rim
                                graphics.setColor(16588550);
                                // The outer two lines are shifted one pixel diagonally, in x and y
                                // at once, around the centre line.
                                graphics.drawLine(cellX - 1, cellY - 1, cellX2 - 1, cellY2 - 1);
                                graphics.setColor(16580352);
                                graphics.drawLine(cellX, cellY, cellX2, cellY2);
                                graphics.setColor(16588550);
                                graphics.drawLine(cellX + 1, cellY + 1, cellX2 + 1, cellY2 + 1);
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // BlockGame.flagsA is static, so setting flagsA[0] hides this sprite for every
                // type-2 block at once.
                if (!BlockGame.flagsA[0]) {
                    // posZ doubles as the frame index, so the frame changes with the level.
                    this.sprite.setFrameIndex(this.posZ);
                    this.sprite.x = this.screenX;
                    this.sprite.y = this.screenY;
                    this.sprite.draw(graphics);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Covers types 1 and 3 only; types 0 and 2 are drawn by paintMarker, so each type is painted
     * by exactly one of the two methods.
     */
    public final void paint(final Graphics graphics) {
        switch (this.type) {
            case 1: {
                // posZ selects the sheet, and the frame is row-major in a grid five wide. Example:
                // posX 2 and posY 3 give frame 2 + 15 = 17.
                this.sprites[this.posZ].setFrameIndex(this.posX + 5 * this.posY);
                this.sprites[this.posZ].x = this.screenX;
                this.sprites[this.posZ].y = this.screenY;
                this.sprites[this.posZ].draw(graphics);
                break;
            }
            case 3: {
                // Shares the static BlockGame.flagsA with paintMarker, but uses slot 2.
                if (!BlockGame.flagsA[2]) {
                    this.sprite.setFrameIndex(this.posZ);
                    this.sprite.x = this.screenX;
                    this.sprite.y = this.screenY;
                    this.sprite.draw(graphics);
                    break;
                }
                break;
            }
        }
    }

    public final void setSprite(final Sprite2 sprite, final int kind) {
        this.sprite = sprite;
        this.kind = kind;
    }

    /**
     * The cell count is length / 3 with integer division, so any values past the last whole triple
     * are ignored. Example: 10 values give 3 cells.
     */
    public final void setShape(final int[] sourceVertices) {
        this.sourceVertices = sourceVertices;
        final int[] vertices = new int[sourceVertices.length];
        this.vertices = vertices;
        // This copy is the one that rotations change; sourceVertices keeps the values as they were
        // passed in.
        System.arraycopy(this.sourceVertices, 0, vertices, 0, sourceVertices.length);
        this.cellCount = this.vertices.length / 3;
        this.edgeVisible = new boolean[this.cellCount * 12];
        // The new flag array starts all false, which would hide every edge, so visibility is
        // computed before the block is drawn.
        this.updateVisibility();
    }

    public final void moveUp() {
        this.translate(0, -1, 0);
    }

    public final void moveDown() {
        this.translate(0, 1, 0);
    }

    public final void moveLeft() {
        this.translate(-1, 0, 0);
    }

    public final void moveRight() {
        this.translate(1, 0, 0);
    }

    /**
     * This is the only move along z, and it always lowers posZ by one.
     */
    public final void lower() {
        this.translate(0, 0, -1);
    }

    public final void rotateX() {
        this.applyRotation(FixedMath.rotateXPositive);
    }

    public final void rotateXBack() {
        this.applyRotation(FixedMath.rotateXNegative);
    }

    public final void rotateY() {
        this.applyRotation(FixedMath.rotateYPositive);
    }

    public final void rotateYBack() {
        this.applyRotation(FixedMath.rotateYNegative);
    }

    public final void rotateZ() {
        this.applyRotation(FixedMath.rotateZPositive);
    }

    public final void rotateZBack() {
        this.applyRotation(FixedMath.rotateZNegative);
    }

    /**
     * Each cell's triple, at offset i * 3, goes through FixedMath.rotateVertices with the same
     * table; posX, posY and posZ stay as they were. Visibility is recomputed afterwards because
     * the shared-edge test works on the rotated offsets.
     */
    private void applyRotation(final int[] rotation) {
        for (int i = 0; i < this.cellCount; ++i) {
            FixedMath.rotateVertices(this.vertices, i * 3, rotation);
        }
        this.updateVisibility();
    }

    /**
     * Goes through the public setters, so depth and screen position are recomputed three times per
     * move.
     */
    private void translate(final int dx, final int dy, final int dz) {
        this.setX(this.posX + dx);
        this.setY(this.posY + dy);
        this.setZ(this.posZ + dz);
    }

    // An edge shared by two cells lies inside the piece and is hidden
    private void updateVisibility() {
        // Everything is reset first so that an edge hidden before a rotation can show again after
        // it.
        for (int i = 0; i < this.edgeVisible.length; ++i) {
            this.edgeVisible[i] = true;
        }
        for (int cell = 0; cell < this.cellCount; ++cell) {
            for (int edge = 0; edge < 12; ++edge) {
                if (this.edgeVisible[cell * 12 + edge]) {
                    final int startX = this.getCornerStart(cell, edge, 0);
                    final int startY = this.getCornerStart(cell, edge, 1);
                    final int startZ = this.getCornerStart(cell, edge, 2);
                    final int endX = this.getCornerEnd(cell, edge, 0);
                    final int endY = this.getCornerEnd(cell, edge, 1);
                    final int endZ = this.getCornerEnd(cell, edge, 2);
                    // The search compares against every other edge whatever its own flag, so both
                    // copies of a shared edge end up hidden.
                    int shared = 0;
                search:
                    for (int otherCell = 0; otherCell < this.cellCount; ++otherCell) {
                        for (int otherEdge = 0; otherEdge < 12; ++otherEdge) {
                            // Only the edge itself is skipped; the same cell's other edges are
                            // compared too, but no two edges of one unit cube coincide.
                            if (otherCell != cell || otherEdge != edge) {
                                final int otherStartX = this.getCornerStart(otherCell, otherEdge, 0);
                                final int otherStartY = this.getCornerStart(otherCell, otherEdge, 1);
                                final int otherStartZ = this.getCornerStart(otherCell, otherEdge, 2);
                                final int otherEndX = this.getCornerEnd(otherCell, otherEdge, 0);
                                final int otherEndY = this.getCornerEnd(otherCell, otherEdge, 1);
                                final int otherEndZ = this.getCornerEnd(otherCell, otherEdge, 2);
                                // Each axis may match in either direction. Example: cells at
                                // (0,0,0) and (1,0,0). Edge 1 of cell 0 runs (1,0,0)-(1,1,0) and
                                // edge 3 of cell 1 runs (1,1,0)-(1,0,0), so both are hidden.
                                if ((startX == otherStartX && endX == otherEndX || startX == otherEndX && endX == otherStartX)
                                        && (startY == otherStartY && endY == otherEndY || startY == otherEndY && endY == otherStartY)
                                        && (startZ == otherStartZ && endZ == otherEndZ || startZ == otherEndZ && endZ == otherStartZ)) {
                                    shared = 1;
                                    break search;
                                }
                            }
                        }
                    }
                    this.edgeVisible[cell * 12 + edge] = (shared == 0);
                }
            }
        }
    }

    /**
     * Draws one cell's visible edges flattened onto one level. Both ends use z = level, so the
     * cell's own z and the edges' z offsets are ignored, and edges 8 to 11, which run only in z,
     * shrink to a point. A level of -1 uses the getNext* projection at z 0.
     */
    public final void drawCellGuide(final Graphics graphics, final int cell, final int level) {
        for (int edge = 0; edge < 12; ++edge) {
            if (this.edgeVisible[cell * 12 + edge]) {
                final int z = (level == -1) ? 0 : level;
                final int startX = this.posX + this.getCornerStart(cell, edge, 0);
                final int startY = this.posY + this.getCornerStart(cell, edge, 1);
                final int startZ = z;
                final int endX = this.posX + this.getCornerEnd(cell, edge, 0);
                final int endY = this.posY + this.getCornerEnd(cell, edge, 1);
                int x1;
                int y1;
                int x2;
                int y2;
                if (level == -1) {
                    x1 = this.host.getNextCellX(startX, startZ);
                    y1 = this.host.getNextCellY(startY, startZ);
                    x2 = this.host.getNextCellX(endX, z);
                    y2 = this.host.getNextCellY(endY, z);
                }
                else {
                    x1 = this.host.getCellX(startX, startZ);
                    y1 = this.host.getCellY(startY, startZ);
                    x2 = this.host.getCellX(endX, z);
                    y2 = this.host.getCellY(endY, z);
                }
                graphics.setColor(16711680);
                graphics.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Draws a one-cell square whose corner is at posX, posY on the given level, ignoring every
     * cell offset. As in drawCellGuide, level -1 switches to the getNext* projection at z 0.
     */
    public final void drawGuide(final Graphics graphics, final int level) {
        final int z = (level == -1) ? 0 : level;
        int topLeftX;
        int topLeftY;
        int topRightX;
        int topRightY;
        int bottomLeftX;
        int bottomLeftY;
        int bottomRightX;
        int bottomRightY;
        if (level == -1) {
            topLeftX = this.host.getNextCellX(this.posX, z);
            topLeftY = this.host.getNextCellY(this.posY, z);
            topRightX = this.host.getNextCellX(this.posX + 1, z);
            topRightY = this.host.getNextCellY(this.posY, z);
            bottomLeftX = this.host.getNextCellX(this.posX, z);
            bottomLeftY = this.host.getNextCellY(this.posY + 1, z);
            bottomRightX = this.host.getNextCellX(this.posX + 1, z);
            bottomRightY = this.host.getNextCellY(this.posY + 1, z);
        }
        else {
            topLeftX = this.host.getCellX(this.posX, z);
            topLeftY = this.host.getCellY(this.posY, z);
            topRightX = this.host.getCellX(this.posX + 1, z);
            topRightY = this.host.getCellY(this.posY, z);
            bottomLeftX = this.host.getCellX(this.posX, z);
            bottomLeftY = this.host.getCellY(this.posY + 1, z);
            bottomRightX = this.host.getCellX(this.posX + 1, z);
            bottomRightY = this.host.getCellY(this.posY + 1, z);
        }
        graphics.setColor(16711680);
        graphics.drawLine(topLeftX, topLeftY, topRightX, topRightY);
        graphics.drawLine(topRightX, topRightY, bottomRightX, bottomRightY);
        graphics.drawLine(topLeftX, topLeftY, bottomLeftX, bottomLeftY);
        graphics.drawLine(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
    }

    /**
     * cornerOffsets holds six values per edge: the start x, y, z and then the end x, y, z. Edges 0
     * to 3 lie at z offset 0, edges 4 to 7 at -1, and edges 8 to 11 join the two. Results are
     * relative to the piece position.
     */
    private int getCornerStart(final int cell, final int edge, final int axis) {
        return this.vertices[cell * 3 + axis] + Block.cornerOffsets[edge * 6 + axis];
    }

    private int getCornerEnd(final int cell, final int edge, final int axis) {
        // Example: cell at offset (2,0,1), edge 9, axis 2: the start gives 1 + 0 = 1 and the end
        // gives 1 + (-1) = 0.
        return this.vertices[cell * 3 + axis] + Block.cornerOffsets[edge * 6 + 3 + axis];
    }

    public final int getCellCount() {
        return this.cellCount;
    }

    public final int getCellX(final int cell) {
        // World cell position = piece position + the current, possibly rotated, offset.
        return this.posX + this.vertices[cell * 3];
    }

    public final int getCellY(final int cell) {
        return this.posY + this.vertices[cell * 3 + 1];
    }

    public final int getCellZ(final int cell) {
        return this.posZ + this.vertices[cell * 3 + 2];
    }

    public final int getKind() {
        return this.kind;
    }

    public final boolean isMultiCell() {
        return this.type == 0;
    }

    public final boolean isSingleCell() {
        return this.type == 2;
    }

    public final boolean isTile() {
        return this.type == 1;
    }

    public final boolean isItem() {
        return this.type == 3;
    }
}
