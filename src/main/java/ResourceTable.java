/**
 * Holds two sets of static lookup data and has no methods. The first is a jagged int table,
 * blockTable, filled once by the static initializer when the class loads. The second is
 * resourcePaths, an ordered array of 91 resource paths for PNG images, .font files, per-language
 * text files, MIDI music and .anu files. The class is abstract and declares no instance members,
 * so it is only read through its static fields. Both arrays are final only as references, so their
 * elements can still be overwritten by any code.
 */
public abstract class ResourceTable
{
	/**
	 * Sized 94 rows by 7 columns, but every inner int array starts as null; only cells assigned
	 * below get an array, so readers must expect null in the rest.
	 */
	public static final int[][][] blockTable = new int[94][7][];

	static
	{
		// Every row except 6 fills only column 6. In each array the first value is 1, 2, 3, 4 or
		// 5, and the length follows from it: 1 and 2 give two values, 3 and 5 give three, 4 gives
		// four.
		blockTable[0][6] = new int[] {1,0};
		blockTable[1][6] = new int[] {1,1};
		blockTable[2][6] = new int[] {1,2};
		blockTable[3][6] = new int[] {4,1,3,0};
		blockTable[4][6] = new int[] {4,1,3,1};
		blockTable[5][6] = new int[] {4,1,4,2};
		// Row 6 alone fills columns 0 to 5 and leaves its own column 6 null. Column 1 is assigned
		// before column 0, which has no effect since each statement writes a separate cell. Across
		// the columns the second value climbs from 5 to 10 while the third stays 96.
		blockTable[6][1] = new int[] {5,6,96};
		blockTable[6][0] = new int[] {5,5,96};
		blockTable[6][2] = new int[] {5,7,96};
		blockTable[6][3] = new int[] {5,8,96};
		blockTable[6][4] = new int[] {5,9,96};
		blockTable[6][5] = new int[] {5,10,96};
		blockTable[7][6] = new int[] {1,11};
		blockTable[8][6] = new int[] {1,12};
		blockTable[9][6] = new int[] {1,13};
		blockTable[10][6] = new int[] {1,14};
		blockTable[11][6] = new int[] {1,15};
		blockTable[12][6] = new int[] {1,16};
		blockTable[13][6] = new int[] {1,17};
		blockTable[14][6] = new int[] {1,18};
		blockTable[15][6] = new int[] {1,19};
		blockTable[16][6] = new int[] {1,20};
		blockTable[17][6] = new int[] {1,21};
		blockTable[18][6] = new int[] {1,22};
		blockTable[19][6] = new int[] {1,23};
		blockTable[20][6] = new int[] {1,24};
		blockTable[21][6] = new int[] {1,25};
		blockTable[22][6] = new int[] {1,26};
		blockTable[23][6] = new int[] {1,27};
		blockTable[24][6] = new int[] {1,28};
		blockTable[25][6] = new int[] {2,29};
		blockTable[26][6] = new int[] {2,30};
		blockTable[27][6] = new int[] {2,31};
		blockTable[28][6] = new int[] {2,32};
		blockTable[29][6] = new int[] {2,33};
		blockTable[30][6] = new int[] {1,34};
		blockTable[31][6] = new int[] {1,35};
		blockTable[32][6] = new int[] {1,36};
		blockTable[33][6] = new int[] {1,37};
		blockTable[34][6] = new int[] {1,38};
		blockTable[35][6] = new int[] {1,39};
		blockTable[36][6] = new int[] {1,40};
		blockTable[37][6] = new int[] {1,41};
		blockTable[38][6] = new int[] {1,42};
		blockTable[39][6] = new int[] {1,43};
		// In rows 40 to 49 the second value is r + 4 and the third r - 10; for example, row 40
		// holds 44 and 30.
		blockTable[40][6] = new int[] {3,44,30};
		blockTable[41][6] = new int[] {3,45,31};
		blockTable[42][6] = new int[] {3,46,32};
		blockTable[43][6] = new int[] {3,47,33};
		blockTable[44][6] = new int[] {3,48,34};
		blockTable[45][6] = new int[] {3,49,35};
		blockTable[46][6] = new int[] {3,50,36};
		blockTable[47][6] = new int[] {3,51,37};
		blockTable[48][6] = new int[] {3,52,38};
		blockTable[49][6] = new int[] {3,53,39};
		blockTable[50][6] = new int[] {1,54};
		blockTable[51][6] = new int[] {1,55};
		blockTable[52][6] = new int[] {1,56};
		blockTable[53][6] = new int[] {1,57};
		blockTable[54][6] = new int[] {1,58};
		blockTable[55][6] = new int[] {1,59};
		blockTable[56][6] = new int[] {1,60};
		blockTable[57][6] = new int[] {1,61};
		blockTable[58][6] = new int[] {1,62};
		blockTable[59][6] = new int[] {1,63};
		blockTable[60][6] = new int[] {1,64};
		blockTable[61][6] = new int[] {1,65};
		blockTable[62][6] = new int[] {1,66};
		blockTable[63][6] = new int[] {1,67};
		blockTable[64][6] = new int[] {3,68,50};
		blockTable[65][6] = new int[] {3,69,51};
		blockTable[66][6] = new int[] {3,70,52};
		// Rows 67 to 74 share the second value 71 while the third climbs from 53 to 60. Rows 75
		// and 76 then share the third value 61. Nothing here requires values to be unique.
		blockTable[67][6] = new int[] {3,71,53};
		blockTable[68][6] = new int[] {3,71,54};
		blockTable[69][6] = new int[] {3,71,55};
		blockTable[70][6] = new int[] {3,71,56};
		blockTable[71][6] = new int[] {3,71,57};
		blockTable[72][6] = new int[] {3,71,58};
		blockTable[73][6] = new int[] {3,71,59};
		blockTable[74][6] = new int[] {3,71,60};
		blockTable[75][6] = new int[] {3,72,61};
		blockTable[76][6] = new int[] {3,73,61};
		blockTable[77][6] = new int[] {3,74,62};
		blockTable[78][6] = new int[] {3,75,63};
		blockTable[79][6] = new int[] {1,76};
		blockTable[80][6] = new int[] {1,77};
		blockTable[81][6] = new int[] {1,78};
		blockTable[82][6] = new int[] {1,79};
		blockTable[83][6] = new int[] {1,80};
		blockTable[84][6] = new int[] {1,81};
		blockTable[85][6] = new int[] {1,82};
		// In rows 86 to 92 the second value is r - 3 and the third r - 7; for example, row 86
		// holds 83 and 79.
		blockTable[86][6] = new int[] {3,83,79};
		blockTable[87][6] = new int[] {3,84,80};
		blockTable[88][6] = new int[] {3,85,81};
		blockTable[89][6] = new int[] {3,86,82};
		blockTable[90][6] = new int[] {3,87,83};
		blockTable[91][6] = new int[] {3,88,84};
		blockTable[92][6] = new int[] {3,89,85};
		blockTable[93][6] = new int[] {1,90};
	}

	/**
	 * Holds indexes 0 to 90, and each path begins with a slash. Entries are looked up only by
	 * position, so inserting or removing one shifts the index of every later path.
	 */
	public static final String[] resourcePaths = new String[] { "/font_menu_normal.png", "/font_menu_select.png", "/font_info.png", "/font_menu.font", "/font_info.font", "/texts_en.txt", "/texts_de.txt", "/texts_es.txt", "/texts_fr.txt", "/texts_it.txt", "/texts_pt.txt", "/logo2.png", "/logo1.png", "/bg_menu.png", "/title.png", "/button_home.png", "/button_drop.png", "/button_pause.png", "/playingField.png", "/panel_comingBlocks.png", "/panel_status.png", "/flag_united_kingdom.png", "/flag_france.png", "/flag_germany.png", "/flag_spain.png", "/flag_italy.png", "/flag_portugal.png", "/button_normal.png", "/button_selected.png", "/musicGameOver.mid", "/musicInGame1.mid", "/musicInGame2.mid", "/musicTension.mid", "/musicTheme.mid", "/block_layer_0.png", "/block_layer_1.png", "/block_layer_2.png", "/block_layer_3.png", "/block_layer_4.png", "/block_layer_5.png", "/block_layer_6.png", "/block_layer_7.png", "/block_layer_8.png", "/block_layer_9.png", "/block_layer_0.anu", "/block_layer_1.anu", "/block_layer_2.anu", "/block_layer_3.anu", "/block_layer_4.anu", "/block_layer_5.anu", "/block_layer_6.anu", "/block_layer_7.anu", "/block_layer_8.anu", "/block_layer_9.anu", "/comingBlocks.png", "/arrows_vertical.png", "/arrows_horizontal.png", "/gameAnimations.png", "/bonus_effect_exploder.png", "/bonus_effect_cleanup.png", "/bonus_effect_filler.png", "/bonus_effect_laser.png", "/bonus_effect_shakeup.png", "/bonus_effect_timewarp.png", "/bonus_effect_levelkiller.png", "/block_hit_flash.png", "/next_circle.png", "/button_menu.png", "/comingBlocks.anu", "/arrows_vertical.anu", "/arrows_horizontal.anu", "/gameAnimations.anu", "/block_hit_flash.anu", "/block_hit_flash_longer.anu", "/next_circle.anu", "/button_menu.anu", "/bonus_block_killer.png", "/bonus_cleanup.png", "/bonus_exploder.png", "/bonus_filler.png", "/bonus_level_killer.png", "/bonus_shake_up.png", "/bonus_warp_down.png", "/bonus_block_killer.anu", "/bonus_cleanup.anu", "/bonus_exploder.anu", "/bonus_filler.anu", "/bonus_level_killer.anu", "/bonus_shake_up.anu", "/bonus_warp_down.anu", "/icon.png" };
}
