/**
 * Holds two static tables built once, when the class loads: resource file paths and, for each
 * resource id, a descriptor per language slot. Ids have six language slots plus a shared slot 6. A
 * descriptor's first value gives its type, and its later values point into resourcePaths or at
 * another descriptor id. Only id 3 fills the language slots; every other id sets slot 6 alone, so
 * a lookup for it falls back to that slot.
 */
public abstract class Config2 {
    /**
     * Paths 0 to 5 are the per-language text files, in the same order as the language slots that
     * id 3 uses.
     */
    public static final String[] resourcePaths;
    /**
     * Indexed [id][slot]. Slots that are never assigned stay null.
     */
    public static final int[][][] resourceDescriptors;

    static {
        // Only its length is read, which gives seven slots per id: six language slots and the
        // shared slot 6.
        final int[] languageIds = {
            0,
            1,
            2,
            3,
            4,
            5
        };
        // Images and their .anu companions keep fixed gaps. Example: block_layer_k.png is at 23 +
        // k and block_layer_k.anu is at 33 + k.
        resourcePaths = new String[71];
        resourcePaths[0] = "/texts_en.txt";
        resourcePaths[1] = "/texts_de.txt";
        resourcePaths[2] = "/texts_es.txt";
        resourcePaths[3] = "/texts_fr.txt";
        resourcePaths[4] = "/texts_it.txt";
        resourcePaths[5] = "/texts_pt.txt";
        resourcePaths[6] = "/logo2.png";
        resourcePaths[7] = "/logo1.png";
        resourcePaths[8] = "/bg_menu.png";
        resourcePaths[9] = "/title.png";
        resourcePaths[10] = "/button_home.png";
        resourcePaths[11] = "/button_drop.png";
        resourcePaths[12] = "/button_pause.png";
        resourcePaths[13] = "/playingField.png";
        resourcePaths[14] = "/panel_status.png";
        resourcePaths[15] = "/flag_united_kingdom.png";
        resourcePaths[16] = "/flag_france.png";
        resourcePaths[17] = "/flag_germany.png";
        resourcePaths[18] = "/flag_spain.png";
        resourcePaths[19] = "/flag_italy.png";
        resourcePaths[20] = "/flag_portugal.png";
        resourcePaths[21] = "/button_normal.png";
        resourcePaths[22] = "/button_selected.png";
        resourcePaths[23] = "/block_layer_0.png";
        resourcePaths[24] = "/block_layer_1.png";
        resourcePaths[25] = "/block_layer_2.png";
        resourcePaths[26] = "/block_layer_3.png";
        resourcePaths[27] = "/block_layer_4.png";
        resourcePaths[28] = "/block_layer_5.png";
        resourcePaths[29] = "/block_layer_6.png";
        resourcePaths[30] = "/block_layer_7.png";
        resourcePaths[31] = "/block_layer_8.png";
        resourcePaths[32] = "/block_layer_9.png";
        resourcePaths[33] = "/block_layer_0.anu";
        resourcePaths[34] = "/block_layer_1.anu";
        resourcePaths[35] = "/block_layer_2.anu";
        resourcePaths[36] = "/block_layer_3.anu";
        resourcePaths[37] = "/block_layer_4.anu";
        resourcePaths[38] = "/block_layer_5.anu";
        resourcePaths[39] = "/block_layer_6.anu";
        resourcePaths[40] = "/block_layer_7.anu";
        resourcePaths[41] = "/block_layer_8.anu";
        resourcePaths[42] = "/block_layer_9.anu";
        resourcePaths[43] = "/comingBlocks.png";
        resourcePaths[44] = "/arrows_vertical.png";
        resourcePaths[45] = "/arrows_horizontal.png";
        resourcePaths[46] = "/block_hit_flash.png";
        resourcePaths[47] = "/next_circle.png";
        resourcePaths[48] = "/button_menu.png";
        resourcePaths[49] = "/comingBlocks.anu";
        resourcePaths[50] = "/arrows_vertical.anu";
        resourcePaths[51] = "/arrows_horizontal.anu";
        resourcePaths[52] = "/block_hit_flash.anu";
        resourcePaths[53] = "/block_hit_flash_longer.anu";
        resourcePaths[54] = "/next_circle.anu";
        resourcePaths[55] = "/button_menu.anu";
        resourcePaths[56] = "/bonus_block_killer.png";
        resourcePaths[57] = "/bonus_cleanup.png";
        resourcePaths[58] = "/bonus_exploder.png";
        resourcePaths[59] = "/bonus_filler.png";
        resourcePaths[60] = "/bonus_level_killer.png";
        resourcePaths[61] = "/bonus_shake_up.png";
        resourcePaths[62] = "/bonus_warp_down.png";
        resourcePaths[63] = "/bonus_block_killer.anu";
        resourcePaths[64] = "/bonus_cleanup.anu";
        resourcePaths[65] = "/bonus_exploder.anu";
        resourcePaths[66] = "/bonus_filler.anu";
        resourcePaths[67] = "/bonus_level_killer.anu";
        resourcePaths[68] = "/bonus_shake_up.anu";
        resourcePaths[69] = "/bonus_warp_down.anu";
        resourcePaths[70] = "/icon.png";
        // From id 4 on, every descriptor's path index is its id plus 2. Example: id 4 loads path 6
        // and id 68 loads path 70.
        resourceDescriptors = new int[69][languageIds.length + 1][];
        // Type 4, subtype 0: the five values after the subtype go to the Font constructor in
        // order. Ids 0 to 2 all have 32 and 0 in the fourth and fifth places. Id 2 has 0 where ids
        // 0 and 1 have 8.
        resourceDescriptors[0][6] = new int[] {
            4,
            0,
            11988222,
            32,
            0,
            8,
            0
        };
        resourceDescriptors[1][6] = new int[] {
            4,
            0,
            16643685,
            32,
            0,
            8,
            0
        };
        resourceDescriptors[2][6] = new int[] {
            4,
            0,
            16703024,
            32,
            0,
            0,
            0
        };
        // Type 5: slot k reads path k into a String array of 96 entries. Slot 6 of this id stays
        // null.
        resourceDescriptors[3][1] = new int[] {
            5,
            1,
            96
        };
        resourceDescriptors[3][0] = new int[] {
            5,
            0,
            96
        };
        resourceDescriptors[3][2] = new int[] {
            5,
            2,
            96
        };
        resourceDescriptors[3][3] = new int[] {
            5,
            3,
            96
        };
        resourceDescriptors[3][4] = new int[] {
            5,
            4,
            96
        };
        resourceDescriptors[3][5] = new int[] {
            5,
            5,
            96
        };
        // Type 1: a single image loaded from the given path index.
        resourceDescriptors[4][6] = new int[] {
            1,
            6
        };
        resourceDescriptors[5][6] = new int[] {
            1,
            7
        };
        resourceDescriptors[6][6] = new int[] {
            1,
            8
        };
        resourceDescriptors[7][6] = new int[] {
            1,
            9
        };
        resourceDescriptors[8][6] = new int[] {
            1,
            10
        };
        resourceDescriptors[9][6] = new int[] {
            1,
            11
        };
        resourceDescriptors[10][6] = new int[] {
            1,
            12
        };
        resourceDescriptors[11][6] = new int[] {
            1,
            13
        };
        resourceDescriptors[12][6] = new int[] {
            1,
            14
        };
        resourceDescriptors[13][6] = new int[] {
            1,
            15
        };
        resourceDescriptors[14][6] = new int[] {
            1,
            16
        };
        resourceDescriptors[15][6] = new int[] {
            1,
            17
        };
        resourceDescriptors[16][6] = new int[] {
            1,
            18
        };
        resourceDescriptors[17][6] = new int[] {
            1,
            19
        };
        resourceDescriptors[18][6] = new int[] {
            1,
            20
        };
        resourceDescriptors[19][6] = new int[] {
            1,
            21
        };
        resourceDescriptors[20][6] = new int[] {
            1,
            22
        };
        resourceDescriptors[21][6] = new int[] {
            1,
            23
        };
        resourceDescriptors[22][6] = new int[] {
            1,
            24
        };
        resourceDescriptors[23][6] = new int[] {
            1,
            25
        };
        resourceDescriptors[24][6] = new int[] {
            1,
            26
        };
        resourceDescriptors[25][6] = new int[] {
            1,
            27
        };
        resourceDescriptors[26][6] = new int[] {
            1,
            28
        };
        resourceDescriptors[27][6] = new int[] {
            1,
            29
        };
        resourceDescriptors[28][6] = new int[] {
            1,
            30
        };
        resourceDescriptors[29][6] = new int[] {
            1,
            31
        };
        resourceDescriptors[30][6] = new int[] {
            1,
            32
        };
        // Type 3: the .anu path, plus the id of the image descriptor with the same base name.
        // Example: id 31 loads path 33 and names id 21, which loads path 23. ResourceCache passes
        // this third value to Font.load.
        resourceDescriptors[31][6] = new int[] {
            3,
            33,
            21
        };
        resourceDescriptors[32][6] = new int[] {
            3,
            34,
            22
        };
        resourceDescriptors[33][6] = new int[] {
            3,
            35,
            23
        };
        resourceDescriptors[34][6] = new int[] {
            3,
            36,
            24
        };
        resourceDescriptors[35][6] = new int[] {
            3,
            37,
            25
        };
        resourceDescriptors[36][6] = new int[] {
            3,
            38,
            26
        };
        resourceDescriptors[37][6] = new int[] {
            3,
            39,
            27
        };
        resourceDescriptors[38][6] = new int[] {
            3,
            40,
            28
        };
        resourceDescriptors[39][6] = new int[] {
            3,
            41,
            29
        };
        resourceDescriptors[40][6] = new int[] {
            3,
            42,
            30
        };
        resourceDescriptors[41][6] = new int[] {
            1,
            43
        };
        resourceDescriptors[42][6] = new int[] {
            1,
            44
        };
        resourceDescriptors[43][6] = new int[] {
            1,
            45
        };
        resourceDescriptors[44][6] = new int[] {
            1,
            46
        };
        resourceDescriptors[45][6] = new int[] {
            1,
            47
        };
        resourceDescriptors[46][6] = new int[] {
            1,
            48
        };
        // Same pairing for the other animations: id 47 names id 41, whose path is
        // comingBlocks.png.
        resourceDescriptors[47][6] = new int[] {
            3,
            49,
            41
        };
        resourceDescriptors[48][6] = new int[] {
            3,
            50,
            42
        };
        resourceDescriptors[49][6] = new int[] {
            3,
            51,
            43
        };
        resourceDescriptors[50][6] = new int[] {
            3,
            52,
            44
        };
        // Two .anu files share one image here, since ids 50 and 51 both name id 44.
        resourceDescriptors[51][6] = new int[] {
            3,
            53,
            44
        };
        resourceDescriptors[52][6] = new int[] {
            3,
            54,
            45
        };
        resourceDescriptors[53][6] = new int[] {
            3,
            55,
            46
        };
        resourceDescriptors[54][6] = new int[] {
            1,
            56
        };
        resourceDescriptors[55][6] = new int[] {
            1,
            57
        };
        resourceDescriptors[56][6] = new int[] {
            1,
            58
        };
        resourceDescriptors[57][6] = new int[] {
            1,
            59
        };
        resourceDescriptors[58][6] = new int[] {
            1,
            60
        };
        resourceDescriptors[59][6] = new int[] {
            1,
            61
        };
        resourceDescriptors[60][6] = new int[] {
            1,
            62
        };
        // Ids 61 to 67 name ids 54 to 60 in the same order, pairing each bonus .anu with its
        // image.
        resourceDescriptors[61][6] = new int[] {
            3,
            63,
            54
        };
        resourceDescriptors[62][6] = new int[] {
            3,
            64,
            55
        };
        resourceDescriptors[63][6] = new int[] {
            3,
            65,
            56
        };
        resourceDescriptors[64][6] = new int[] {
            3,
            66,
            57
        };
        resourceDescriptors[65][6] = new int[] {
            3,
            67,
            58
        };
        resourceDescriptors[66][6] = new int[] {
            3,
            68,
            59
        };
        resourceDescriptors[67][6] = new int[] {
            3,
            69,
            60
        };
        // The last id; the table has exactly 69 rows, so the largest valid id is 68.
        resourceDescriptors[68][6] = new int[] {
            1,
            70
        };
    }

}
