/**
 * Builds two static lookup tables once, when the class is first initialised: paths lists classpath
 * resource names, and resourceDescriptors says how each numbered resource is built from them.
 * resourceDescriptors is indexed first by resource id and then by language slot. Each filled cell
 * is an int array whose first value picks the kind of resource, as read by
 * ResourceBank.createResource. Slots 0 to 5 hold per-language variants, and slot 6 holds the entry
 * shared by all languages, so most ids fill only slot 6. Descriptor values point at positions in
 * paths, and some also point back to earlier resource ids, so both lists must keep their order.
 */
public abstract class Constants {
	// Resource Paths
	public static final String []paths;
	
	// Resource Descriptor List
	public static final int [][][]resourceDescriptors;
	
	static {
		// Generate Path List
		int i = 0;
		// Sized to exactly the 102 assignments below. Adding a path without raising this length
		// throws ArrayIndexOutOfBoundsException during class initialisation, and removing one
		// leaves a trailing null. Indices are implicit in the order: the first entry is 0, the
		// texts run from 5 to 10, and icon.png is 101.
		paths = new String[102];
		paths[i++] = "/font_menu_normal.png";
		paths[i++] = "/font_menu_select.png";
		paths[i++] = "/font_info.png";
		paths[i++] = "/font_menu.font";
		paths[i++] = "/font_info.font";
		// Six language text files at paths 5 to 10, all collapsed into the single resource id 6.
		// Their slots are en 0, de 1, es 2, fr 3, it 4 and pt 5, so the file order here differs
		// from the slot order.
		paths[i++] = "/texts_en.txt";
		paths[i++] = "/texts_de.txt";
		paths[i++] = "/texts_es.txt";
		paths[i++] = "/texts_fr.txt";
		paths[i++] = "/texts_it.txt";
		paths[i++] = "/texts_pt.txt";
		paths[i++] = "/logo2.png";
		paths[i++] = "/logo1.png";
		paths[i++] = "/bg_menu.png";
		paths[i++] = "/title.png";
		paths[i++] = "/button_home.png";
		paths[i++] = "/button_drop.png";
		paths[i++] = "/playingField.png";
		paths[i++] = "/panel_comingBlocks.png";
		paths[i++] = "/flag_united_kingdom.png";
		paths[i++] = "/flag_france.png";
		paths[i++] = "/flag_germany.png";
		paths[i++] = "/flag_spain.png";
		paths[i++] = "/flag_italy.png";
		paths[i++] = "/flag_portugal.png";
		paths[i++] = "/button_normal.png";
		paths[i++] = "/button_selected.png";
		// MIDI files at paths 27 to 31, loaded as type 2 resources 23 to 27.
		paths[i++] = "/musicGameOver.mid";
		paths[i++] = "/musicInGame1.mid";
		paths[i++] = "/musicInGame2.mid";
		paths[i++] = "/musicTension.mid";
		paths[i++] = "/musicTheme.mid";
		// The ten layer images at paths 32 to 41 come before their ten .anu files at 42 to 51, so
		// each .anu path sits exactly ten positions after its image.
		paths[i++] = "/block_layer_0.png";
		paths[i++] = "/block_layer_1.png";
		paths[i++] = "/block_layer_2.png";
		paths[i++] = "/block_layer_3.png";
		paths[i++] = "/block_layer_4.png";
		paths[i++] = "/block_layer_5.png";
		paths[i++] = "/block_layer_6.png";
		paths[i++] = "/block_layer_7.png";
		paths[i++] = "/block_layer_8.png";
		paths[i++] = "/block_layer_9.png";
		paths[i++] = "/block_layer_0.anu";
		paths[i++] = "/block_layer_1.anu";
		paths[i++] = "/block_layer_2.anu";
		paths[i++] = "/block_layer_3.anu";
		paths[i++] = "/block_layer_4.anu";
		paths[i++] = "/block_layer_5.anu";
		paths[i++] = "/block_layer_6.anu";
		paths[i++] = "/block_layer_7.anu";
		paths[i++] = "/block_layer_8.anu";
		paths[i++] = "/block_layer_9.anu";
		// Images 52 to 65 and .anu files 66 to 73 keep the image-then-animation grouping, but the
		// groups differ in length. gameAnimations.anu at 69 serves eight resources, and
		// block_hit_flash.png at 63 backs two .anu files.
		paths[i++] = "/comingBlocks.png";
		paths[i++] = "/arrows_vertical.png";
		paths[i++] = "/arrows_horizontal.png";
		paths[i++] = "/gameAnimations.png";
		paths[i++] = "/bonus_effect_exploder.png";
		paths[i++] = "/bonus_effect_cleanup.png";
		paths[i++] = "/bonus_effect_filler.png";
		paths[i++] = "/bonus_effect_laser.png";
		paths[i++] = "/bonus_effect_shakeup.png";
		paths[i++] = "/bonus_effect_timewarp.png";
		paths[i++] = "/bonus_effect_levelkiller.png";
		paths[i++] = "/block_hit_flash.png";
		paths[i++] = "/next_circle.png";
		paths[i++] = "/button_menu.png";
		paths[i++] = "/comingBlocks.anu";
		paths[i++] = "/arrows_vertical.anu";
		paths[i++] = "/arrows_horizontal.anu";
		paths[i++] = "/gameAnimations.anu";
		paths[i++] = "/block_hit_flash.anu";
		paths[i++] = "/block_hit_flash_longer.anu";
		paths[i++] = "/next_circle.anu";
		paths[i++] = "/button_menu.anu";
		// Bonus images 74 to 80 pair with .anu files 81 to 87 in the same order, seven positions
		// apart.
		paths[i++] = "/bonus_block_killer.png";
		paths[i++] = "/bonus_cleanup.png";
		paths[i++] = "/bonus_exploder.png";
		paths[i++] = "/bonus_filler.png";
		paths[i++] = "/bonus_level_killer.png";
		paths[i++] = "/bonus_shake_up.png";
		paths[i++] = "/bonus_warp_down.png";
		paths[i++] = "/bonus_block_killer.anu";
		paths[i++] = "/bonus_cleanup.anu";
		paths[i++] = "/bonus_exploder.anu";
		paths[i++] = "/bonus_filler.anu";
		paths[i++] = "/bonus_level_killer.anu";
		paths[i++] = "/bonus_shake_up.anu";
		paths[i++] = "/bonus_warp_down.anu";
		// Paths 88 to 100 under /gmg are referenced only by descriptors of type 0.
		paths[i++] = "/gmg/GMG_App_description_en.txt";
		paths[i++] = "/gmg/GMG_App_description_fr.txt";
		paths[i++] = "/gmg/GMG_App_description_it.txt";
		paths[i++] = "/gmg/GMG_App_description_de.txt";
		paths[i++] = "/gmg/GMG_App_description_es.txt";
		paths[i++] = "/gmg/GMG_App_description_pt.txt";
		paths[i++] = "/gmg/generic_operator.png";
		paths[i++] = "/gmg/carcassonne_en.png";
		paths[i++] = "/gmg/escape_en.png";
		paths[i++] = "/gmg/escape_fr.png";
		paths[i++] = "/gmg/puzzle2_en.png";
		paths[i++] = "/gmg/puzzle2_fr.png";
		paths[i++] = "/gmg/puzzle2_es.png";
		paths[i++] = "/icon.png";

		// Generate Resource Definition List
		i = 0;
		// Slots 0 to 5 are per-language. Slot 6 is the shared slot that ResourceBank.ensureLoaded
		// falls back to when a language slot is null.
		final int numLanguages = 7;
		// Highest resource id assigned below, so the first dimension is 105. Ids run from 0 to 104
		// and drift from path indices, because the six texts share one id and several ids share
		// one path.
		final int lastRessource = 104;
		// Only the first two dimensions are allocated, so every cell starts null. A cell left null
		// means there is no descriptor for that id and language.
		resourceDescriptors = new int[lastRessource+1][numLanguages][];
		// Type 1 is an image, and the second value is a path index, here paths[0].
		resourceDescriptors[i++][6] = new int[]{ 1, 0 }; // 0: /font_menu_normal.png
		resourceDescriptors[i++][6] = new int[]{ 1, 1 }; // 1: /font_menu_select.png
		resourceDescriptors[i++][6] = new int[]{ 1, 2 }; // 2: /font_info.png
		// Type 4 with subtype 1 reads font data from paths[3]. The last value, 0, is passed to the
		// TextFont constructor and equals the resource id of font_menu_normal.png.
		resourceDescriptors[i++][6] = new int[]{ 4, 1, 3, 0 }; // 3: /font_menu.font
		// Uses the same font file as id 3, but its last value is 1, the id of
		// font_menu_select.png. This gives a second font that pairs the same data with a different
		// image.
		resourceDescriptors[i++][6] = new int[]{ 4, 1, 3, 1 }; // 4: /font_menu.font
		resourceDescriptors[i++][6] = new int[]{ 4, 1, 4, 2 }; // 5: /font_info.font
		// i is not advanced on these lines, so all six text files land under id 6; the increment
		// on the pt line moves on to 7. Type 5 is text: the second value is the path index and the
		// third is the number of lines the result array is sized for (96). Slot 6 stays null for
		// this id.
		resourceDescriptors[i][1] = new int[]{ 5, 6, 96 }; // 6: /texts_de.txt
		resourceDescriptors[i][0] = new int[]{ 5, 5, 96 }; // 6: /texts_en.txt
		resourceDescriptors[i][2] = new int[]{ 5, 7, 96 }; // 6: /texts_es.txt
		resourceDescriptors[i][3] = new int[]{ 5, 8, 96 }; // 6: /texts_fr.txt
		resourceDescriptors[i][4] = new int[]{ 5, 9, 96 }; // 6: /texts_it.txt
		resourceDescriptors[i++][5] = new int[]{ 5, 10, 96 }; // 6: /texts_pt.txt
		// From here until id 65, the path index is the id plus 4, because paths 5 to 10 collapsed
		// into one id. For example, id 7 reads paths[11].
		resourceDescriptors[i++][6] = new int[]{ 1, 11 }; // 7: /logo2.png
		resourceDescriptors[i++][6] = new int[]{ 1, 12 }; // 8: /logo1.png
		resourceDescriptors[i++][6] = new int[]{ 1, 13 }; // 9: /bg_menu.png
		resourceDescriptors[i++][6] = new int[]{ 1, 14 }; // 10: /title.png
		resourceDescriptors[i++][6] = new int[]{ 1, 15 }; // 11: /button_home.png
		resourceDescriptors[i++][6] = new int[]{ 1, 16 }; // 12: /button_drop.png
		resourceDescriptors[i++][6] = new int[]{ 1, 17 }; // 13: /playingField.png
		resourceDescriptors[i++][6] = new int[]{ 1, 18 }; // 14: /panel_comingBlocks.png
		resourceDescriptors[i++][6] = new int[]{ 1, 19 }; // 15: /flag_united_kingdom.png
		resourceDescriptors[i++][6] = new int[]{ 1, 20 }; // 16: /flag_france.png
		resourceDescriptors[i++][6] = new int[]{ 1, 21 }; // 17: /flag_germany.png
		resourceDescriptors[i++][6] = new int[]{ 1, 22 }; // 18: /flag_spain.png
		resourceDescriptors[i++][6] = new int[]{ 1, 23 }; // 19: /flag_italy.png
		resourceDescriptors[i++][6] = new int[]{ 1, 24 }; // 20: /flag_portugal.png
		resourceDescriptors[i++][6] = new int[]{ 1, 25 }; // 21: /button_normal.png
		resourceDescriptors[i++][6] = new int[]{ 1, 26 }; // 22: /button_selected.png
		// Type 2 is a MIDI player built from the path named by the second value.
		resourceDescriptors[i++][6] = new int[]{ 2, 27 }; // 23: /musicGameOver.mid
		resourceDescriptors[i++][6] = new int[]{ 2, 28 }; // 24: /musicInGame1.mid
		resourceDescriptors[i++][6] = new int[]{ 2, 29 }; // 25: /musicInGame2.mid
		resourceDescriptors[i++][6] = new int[]{ 2, 30 }; // 26: /musicTension.mid
		resourceDescriptors[i++][6] = new int[]{ 2, 31 }; // 27: /musicTheme.mid
		resourceDescriptors[i++][6] = new int[]{ 1, 32 }; // 28: /block_layer_0.png
		resourceDescriptors[i++][6] = new int[]{ 1, 33 }; // 29: /block_layer_1.png
		resourceDescriptors[i++][6] = new int[]{ 1, 34 }; // 30: /block_layer_2.png
		resourceDescriptors[i++][6] = new int[]{ 1, 35 }; // 31: /block_layer_3.png
		resourceDescriptors[i++][6] = new int[]{ 1, 36 }; // 32: /block_layer_4.png
		resourceDescriptors[i++][6] = new int[]{ 1, 37 }; // 33: /block_layer_5.png
		resourceDescriptors[i++][6] = new int[]{ 1, 38 }; // 34: /block_layer_6.png
		resourceDescriptors[i++][6] = new int[]{ 1, 39 }; // 35: /block_layer_7.png
		resourceDescriptors[i++][6] = new int[]{ 1, 40 }; // 36: /block_layer_8.png
		resourceDescriptors[i++][6] = new int[]{ 1, 41 }; // 37: /block_layer_9.png
		// Type 3 is an animated font. The second value is the .anu path, and the third, passed to
		// TextFont.load, is the resource id of the matching layer image. So id 38 reads paths[42]
		// together with id 28 (block_layer_0.png).
		resourceDescriptors[i++][6] = new int[]{ 3, 42, 28 }; // 38: /block_layer_0.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 43, 29 }; // 39: /block_layer_1.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 44, 30 }; // 40: /block_layer_2.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 45, 31 }; // 41: /block_layer_3.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 46, 32 }; // 42: /block_layer_4.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 47, 33 }; // 43: /block_layer_5.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 48, 34 }; // 44: /block_layer_6.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 49, 35 }; // 45: /block_layer_7.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 50, 36 }; // 46: /block_layer_8.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 51, 37 }; // 47: /block_layer_9.anu
		resourceDescriptors[i++][6] = new int[]{ 1, 52 }; // 48: /comingBlocks.png
		resourceDescriptors[i++][6] = new int[]{ 1, 53 }; // 49: /arrows_vertical.png
		resourceDescriptors[i++][6] = new int[]{ 1, 54 }; // 50: /arrows_horizontal.png
		resourceDescriptors[i++][6] = new int[]{ 1, 55 }; // 51: /gameAnimations.png
		resourceDescriptors[i++][6] = new int[]{ 1, 56 }; // 52: /bonus_effect_exploder.png
		resourceDescriptors[i++][6] = new int[]{ 1, 57 }; // 53: /bonus_effect_cleanup.png
		resourceDescriptors[i++][6] = new int[]{ 1, 58 }; // 54: /bonus_effect_filler.png
		resourceDescriptors[i++][6] = new int[]{ 1, 59 }; // 55: /bonus_effect_laser.png
		resourceDescriptors[i++][6] = new int[]{ 1, 60 }; // 56: /bonus_effect_shakeup.png
		resourceDescriptors[i++][6] = new int[]{ 1, 61 }; // 57: /bonus_effect_timewarp.png
		resourceDescriptors[i++][6] = new int[]{ 1, 62 }; // 58: /bonus_effect_levelkiller.png
		resourceDescriptors[i++][6] = new int[]{ 1, 63 }; // 59: /block_hit_flash.png
		resourceDescriptors[i++][6] = new int[]{ 1, 64 }; // 60: /next_circle.png
		resourceDescriptors[i++][6] = new int[]{ 1, 65 }; // 61: /button_menu.png
		resourceDescriptors[i++][6] = new int[]{ 3, 66, 48 }; // 62: /comingBlocks.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 67, 49 }; // 63: /arrows_vertical.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 68, 50 }; // 64: /arrows_horizontal.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 51 }; // 65: /gameAnimations.anu
		// Ids 65 to 72 all read gameAnimations.anu (paths[69]), but each pairs it with a different
		// image id from 51 to 58, so one animation file drives eight resources.
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 52 }; // 66: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 53 }; // 67: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 54 }; // 68: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 55 }; // 69: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 56 }; // 70: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 57 }; // 71: /gameAnimations.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 69, 58 }; // 72: /gameAnimations.anu
		// Ids 73 and 74 read different .anu files over the same image id 59. From id 73 onward,
		// the path index is the id minus 3.
		resourceDescriptors[i++][6] = new int[]{ 3, 70, 59 }; // 73: /block_hit_flash.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 71, 59 }; // 74: /block_hit_flash_longer.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 72, 60 }; // 75: /next_circle.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 73, 61 }; // 76: /button_menu.anu
		resourceDescriptors[i++][6] = new int[]{ 1, 74 }; // 77: /bonus_block_killer.png
		resourceDescriptors[i++][6] = new int[]{ 1, 75 }; // 78: /bonus_cleanup.png
		resourceDescriptors[i++][6] = new int[]{ 1, 76 }; // 79: /bonus_exploder.png
		resourceDescriptors[i++][6] = new int[]{ 1, 77 }; // 80: /bonus_filler.png
		resourceDescriptors[i++][6] = new int[]{ 1, 78 }; // 81: /bonus_level_killer.png
		resourceDescriptors[i++][6] = new int[]{ 1, 79 }; // 82: /bonus_shake_up.png
		resourceDescriptors[i++][6] = new int[]{ 1, 80 }; // 83: /bonus_warp_down.png
		// Bonus animations 84 to 90 refer back to bonus images 77 to 83 in the same order.
		resourceDescriptors[i++][6] = new int[]{ 3, 81, 77 }; // 84: /bonus_block_killer.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 82, 78 }; // 85: /bonus_cleanup.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 83, 79 }; // 86: /bonus_exploder.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 84, 80 }; // 87: /bonus_filler.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 85, 81 }; // 88: /bonus_level_killer.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 86, 82 }; // 89: /bonus_shake_up.anu
		resourceDescriptors[i++][6] = new int[]{ 3, 87, 83 }; // 90: /bonus_warp_down.anu
		// No case in ResourceBank.createResource matches type 0, so it returns null for ids 91 to
		// 103.
		resourceDescriptors[i++][6] = new int[]{ 0, 88 }; // 91: /gmg/GMG_App_description_en.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 89 }; // 92: /gmg/GMG_App_description_fr.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 90 }; // 93: /gmg/GMG_App_description_it.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 91 }; // 94: /gmg/GMG_App_description_de.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 92 }; // 95: /gmg/GMG_App_description_es.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 93 }; // 96: /gmg/GMG_App_description_pt.txt
		resourceDescriptors[i++][6] = new int[]{ 0, 94 }; // 97: /gmg/generic_operator.png
		resourceDescriptors[i++][6] = new int[]{ 0, 95 }; // 98: /gmg/carcassonne_en.png
		resourceDescriptors[i++][6] = new int[]{ 0, 96 }; // 99: /gmg/escape_en.png
		resourceDescriptors[i++][6] = new int[]{ 0, 97 }; // 100: /gmg/escape_fr.png
		resourceDescriptors[i++][6] = new int[]{ 0, 98 }; // 101: /gmg/puzzle2_en.png
		resourceDescriptors[i++][6] = new int[]{ 0, 99 }; // 102: /gmg/puzzle2_fr.png
		resourceDescriptors[i++][6] = new int[]{ 0, 100 }; // 103: /gmg/puzzle2_es.png
		// Last id, 104, equal to lastRessource; one more entry would run past the first dimension.
		resourceDescriptors[i++][6] = new int[]{ 1, 101 }; // 104: /icon.png
	}
}
