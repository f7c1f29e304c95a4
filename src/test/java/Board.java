import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.TreeSet;

/**
 * Reaches into the board (BlockGame) of a started GameHost: its blocks and private methods, and
 * steps it as a frame of the loop does while holding the host's lock.
 */
final class Board {
    /** Calls a method of the owner's class by name and argument count, private ones too. */
    @SuppressWarnings("unchecked")
    static <T> T call(Object owner, String name, Object... args) {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return (T) method.invoke(owner, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The falling piece or power-up. */
    /** Starts the MIDlet, takes the first language and turns bonuses off: the main menu shows. */
    static GameHost startWithBonusesOff() {
        GameHost host = Phone.start();
        Phone.waitFor("the language page", () -> host.menu.currentState == 2);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        Menu.choose(host, 25);
        Phone.waitFor("bonuses off", () -> !host.board.isSpawnEnabled());
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 0);
        return host;
    }

    static Block active(GameHost host) {
        return call(host.board, "findBlockById", Phone.<Integer>field(host.board, "activeBlockId"));
    }

    static Block[] blocks(GameHost host) {
        Block[] board = Phone.field(host.board, "board");
        Block[] blocks = new Block[Phone.<Integer>field(host.board, "boardSize")];
        System.arraycopy(board, 0, blocks, 0, blocks.length);
        return blocks;
    }

    /** Takes a block of the kind from the board's pool and puts it at x, y, z, as settle does. */
    static Block add(GameHost host, int type, int x, int y, int z) {
        Block block = call(host.board, "createBlock", type);
        block.setPosition(x, y, z);
        return block;
    }

    static Block tile(GameHost host, int x, int y, int z) {
        return add(host, 1, x, y, z);
    }

    /** An item (type 3) or power-up (type 2) of the kind, with its sprite, as settle makes one. */
    static Block bonus(GameHost host, int type, int kind, int x, int y, int z) {
        Block block = add(host, type, x, y, z);
        block.setSprite(Phone.<Sprite2[]>field(host.board, "pieceSprites")[kind], kind);
        return block;
    }

    static void clearTiles(GameHost host) {
        for (Block block : blocks(host)) {
            if (block.isTile()) {
                call(host.board, "removeBlock", block);
            }
        }
    }

    /** Fills a layer with tiles except the cells the falling piece covers from above. */
    static void fillUnderPiece(GameHost host, int z) {
        Block piece = active(host);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                boolean covered = false;
                for (int i = 0; i < piece.getCellCount(); i++) {
                    covered |= piece.getCellX(i) == x && piece.getCellY(i) == y;
                }
                if (!covered) {
                    tile(host, x, y, z);
                }
            }
        }
    }

    /** The tiles as "x,y,z", sorted. */
    static TreeSet<String> tiles(GameHost host) {
        TreeSet<String> tiles = new TreeSet<>();
        for (Block block : blocks(host)) {
            if (block.isTile()) {
                tiles.add(block.getX() + "," + block.getY() + "," + block.getZ());
            }
        }
        return tiles;
    }

    /** The cells of a block as offsets from its position, x, y, z for each. */
    static int[] offsets(Block block) {
        int[] offsets = new int[block.getCellCount() * 3];
        for (int i = 0; i < block.getCellCount(); i++) {
            offsets[i * 3] = block.getCellX(i) - block.getX();
            offsets[i * 3 + 1] = block.getCellY(i) - block.getY();
            offsets[i * 3 + 2] = block.getCellZ(i) - block.getZ();
        }
        return offsets;
    }

    static int state(GameHost host) {
        return Menu.boardState(host);
    }

    /** One 20 ms step of the scene, as the loop makes it; the caller holds the host's lock. */
    static void tick(GameHost host) {
        host.menu.update(-1, 20);
    }

    /** Steps until the check holds, at most 2000 steps; the caller holds the host's lock. */
    static int tickUntil(GameHost host, String what, Phone.Check check) {
        for (int ticks = 0; ticks < 2000; ticks++) {
            if (check.holds()) {
                return ticks;
            }
            tick(host);
        }
        throw new AssertionError("no " + what + " after 2000 ticks");
    }

    /** A key press as the loop hands it on from its queue; the caller holds the host's lock. */
    static void press(GameHost host, int key) {
        host.onEvent(-20, key);
    }

    /** Drops the falling block with 5 and steps until the next one falls or the game is over. */
    static void drop(GameHost host) {
        press(host, 53);
        tickUntil(host, "the landing", () -> state(host) != 2 && !Phone.<Boolean>field(host.board, "blockStuck"));
        tickUntil(host, "the next block", () -> state(host) == 0 || state(host) == 4);
    }

    /** The saved-game record: level, score, then a flag per cell, layer by layer, row by row. */
    static byte[] record(int level, int score, Iterable<String> tiles) throws IOException {
        boolean[] cells = new boolean[250];
        for (String tile : tiles) {
            String[] xyz = tile.split(",");
            cells[Integer.parseInt(xyz[2]) * 25 + Integer.parseInt(xyz[1]) * 5 + Integer.parseInt(xyz[0])] = true;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeInt(score);
        for (boolean cell : cells) {
            out.writeBoolean(cell);
        }
        return bytes.toByteArray();
    }

    /**
     * Makes FixedMath's next random numbers these values (FixedMath.randomUpTo(n) then gives each
     * value modulo n + 1); after them the numbers are random again.
     */
    static void rolls(int... values) {
        ArrayDeque<Integer> next = new ArrayDeque<>();
        for (int value : values) {
            next.add(value);
        }
        try {
            Field random = FixedMath.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, new Random() {
                @Override
                public int nextInt() {
                    return next.isEmpty() ? super.nextInt() : next.poll();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
