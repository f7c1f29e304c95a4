/*
 * Runs a catalogue of other titles across three pages. loadPages builds the pages and reads a
 * per-language description resource into parallel image, text and URL slots, and showEntry loads
 * the current entry's image and registers its wrapped text. handleTransition reacts to keys
 * according to the navigator state (0 browse, 1 URL popup, 2 launch page), and paint draws the
 * matching page plus state-specific overlays. navigator must be set and loadPages run before
 * either of them is used, since both read the navigator state and the pages.
 */
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesScreen implements TransitionHandler {

    Game game;
    private BlockCanvas canvas;
    /**
     * Its currentState picks the page drawn and the key handling used; requestState asks to move
     * between states 0 to 2.
     */
    StateTracker navigator;
    private int width;
    private int height;
    private Page[] pages;
    private int pageIndex;
    boolean loaded;
    boolean hasUrl;
    boolean urlOpened;
    /**
     * Number of entries parsed, and also the slot parseLine fills while reading; the slot arrays
     * hold ten.
     */
    private int count;
    private int index;
    /**
     * Entry whose lines mentioned Operator, or -1; its image is drawn in the bottom-right corner
     * rather than centred.
     */
    private int operatorIndex;
    /**
     * Canvas wrapped-text ids; -1 means none is held, and a held id is removed before a new one
     * replaces it.
     */
    private int popupId;
    private int imageTextId;
    private int rulesTextId;
    private String[] texts;
    private String[] urls;
    private String[] images;
    private Image image;

    public MoreGamesScreen(Game game, BlockCanvas canvas) {
        popupId = -1;
        imageTextId = -1;
        rulesTextId = -1;
        this.game = game;
        this.canvas = canvas;
        width = GameScreen.screenWidth;
        height = GameScreen.screenHeight;
    }

    public final void handleTransition(int state, int key, int arg) {
        switch (state) {
            case 0:
                switch (key) {
                    // Next entry with wrap-around: with count 3, index 2 steps to 3, exceeds 2 and
                    // becomes 0.
                    case -9:
                        {
                            index++;
                            if (index > count - 1) {
                                index = 0;
                            }
                            showEntry();
                            break;
                        }

                    // Previous entry, wrapping from 0 to count - 1.
                    case -8:
                        {
                            index--;
                            if (index < 0) {
                                index = count - 1;
                            }
                            showEntry();
                            return;
                        }

                    case -5:
                        canvas.showMainMenu();
                        return;

                    // With hasUrl set, a press before urlOpened opens the current URL and calls
                    // hideNotify, and a press after it moves to state 2; without hasUrl the URL
                    // popup state 1 is requested.
                    case -4:
                        if (hasUrl) {
                            if (urlOpened) {
                                navigator.requestState(2);
                                return;
                            }
                            launchUrl(urls[index]);
                            canvas.hideNotify();
                            return;
                        }
                        navigator.requestState(1);
                        return;

                    // In every state the -3 key sets pageIndex to the page matching that state.
                    case -3:
                        pageIndex = 0;
                        return;

                    default:
                        return;
                }

            case 1:
                switch (key) {
                    case -5:
                        navigator.requestState(0);
                        break;
                    case -3:
                        {
                            // The previous popup is removed first, so only one popup text id stays
                            // registered with the canvas.
                            if (popupId != -1) {
                                canvas.removeWrappedText(popupId);
                                popupId = -1;
                            }
                            pageIndex = 1;
                            // The text is string 55, a colon, a blank line, then the current URL,
                            // registered with a width of the screen width less 10.
                            String text = new StringBuffer().append(canvas.getString(55)).append(":\n\n").append(urls[index]).toString();
                            popupId = canvas.addWrappedText(text, width - 10, "\n");
                            return;
                        }
                    default:
                        return;
                }
                break;
            case 2:
                switch (key) {
                    case -5:
                        navigator.requestState(0);
                        return;

                    case -4:
                        launchUrl(urls[index]);
                        canvas.resumeAfterLaunch();
                        return;

                    case -3:
                        pageIndex = 2;
                        return;

                    default:
                        return;
                }
        }
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the operator image sits 5 pixels from the right edge and a
     * tenth of the height above the bottom, e.g. 235, 288 on a 240 by 320 screen; other images use
     * 3, HCENTER|VCENTER, at the centre.
     */
    public final synchronized void paint(Graphics graphics) {
        switch (navigator.currentState) {
            case 0:
                paintPage(graphics);
                if (index == operatorIndex) {
                    int x = width - 5;
                    int y = height - height / 10;
                    graphics.drawImage(image, x, y, 40);
                } else {
                    graphics.drawImage(image, width / 2, height / 2, 3);
                }
                canvas.drawOverlayText(graphics, imageTextId, width / 2, 5, 17);
                break;
            case 1:
                paintPage(graphics);
                canvas.drawOverlayText(graphics, popupId, 5, height / 2, 6);
                break;
            case 2:
                paintPage(graphics);
                break;
        }
    }

    final Page currentPage() {
        return pages[pageIndex];
    }

    private void paintPage(Graphics graphics) {
        if (currentPage() != null) {
            currentPage().paint(graphics);
        }
    }

    final void loadPages() {
        pages = new Page[3];
        pages[0] = new Page();
        // Each add call returns an id, which is kept in the page field named on the left.
        pages[0].lifetime = pages[0].addRect(canvas, 0, 0, width, height);
        pages[0].xPos = canvas.addLabel(pages[0], canvas.getString(54));
        pages[0].yPos = canvas.addTitledBox(pages[0], canvas.getString(11));
        pages[0].flags = canvas.addImageButton(pages[0], 64, 0, 5, 76, 400);
        // The second button is right-aligned with a 5 pixel margin, using the width of image 50.
        pages[0].state = canvas.addImageButton(pages[0], 64, 1, width - 5 - canvas.getImageWidth(50), 76, 400);
        // Resets the catalogue to empty, with room for ten entries.
        operatorIndex = -1;
        count = 0;
        image = null;
        urls = new String[10];
        texts = new String[10];
        images = new String[10];
        String code = null;
        // Languages 0 to 5 map to two-letter codes; any other value leaves code null, which
        // StringBuffer appends as the text null.
        switch (canvas.getLanguage()) {
            case 0:
                code = "en";
                break;

            case 1:
                code = "de";
                break;

            case 2:
                code = "es";
                break;

            case 3:
                code = "fr";
                break;

            case 4:
                code = "it";
                break;

            case 5:
                code = "pt";
                break;

            default:
                break;
        }
        try {
            String path = new StringBuffer().append("/gmg/GMG_App_description_").append(code).append(".txt").toString();
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            try {
                String line;
                while ((line = FixedMath.readLine(reader)) != null) {
                    // Blank lines separate entries; an entry is its first non-blank line plus the next
                    // two, giving three key=value lines per entry.
                    if (line.length() > 0) {
                        parseLine(line);
                        for (int i = 1; i < 3; i++) {
                            parseLine(FixedMath.readLine(reader));
                        }
                        count++;
                    }
                }
            } finally {
                reader.close();
            }
            index = 0;
            showEntry();
        } catch (Exception e) {
        }
        // A missing resource or malformed line ends reading at the catch above and keeps the
        // entries parsed so far, and pages 1 and 2 are still built.
        pages[1] = new Page();
        pages[1].lifetime = pages[1].addRect(canvas, 0, 0, width, height);
        pages[1].yPos = canvas.addTitledBox(pages[1], canvas.getString(11));
        pages[2] = new Page();
        pages[2].lifetime = pages[2].addRect(canvas, 0, 0, width, height);
        pages[2].xPos = canvas.addLabel(pages[2], canvas.getString(19));
        pages[2].yPos = canvas.addTitledBox(pages[2], canvas.getString(20));
        // The rules text is string 53 registered with a width of the screen width less 40, and its
        // measured height is passed to the centred box on page 2.
        rulesTextId = canvas.addWrappedText(canvas.getString(53), width - 40, "\n");
        int textHeight = canvas.getWrappedHeight(rulesTextId);
        pages[2].addBox(canvas, rulesTextId, BlockCanvas.screenWidth / 2, BlockCanvas.screenHeight / 2, 3, 0, textHeight);
    }

    private void showEntry() {
        // The image is loaded first, so if loading fails the previous image and text stay in
        // place.
        String path = new StringBuffer().append("/gmg/").append(images[index]).toString();
        try {
            image = Image.createImage(path);
            if (imageTextId != -1) {
                canvas.removeWrappedText(imageTextId);
                imageTextId = -1;
            }
            // Registered with a width of nine tenths of the screen width.
            imageTextId = canvas.addWrappedText(texts[index], width - width / 10, "\n");
        } catch (Exception e) {
        }
    }

    private void parseLine(String line) {
        // Splits at the first '=', e.g. AppText=Hi gives key AppText and value Hi; a line without
        // '=' makes substring throw, which loadPages catches.
        int separator = line.indexOf('=');
        String key = line.substring(0, separator);
        String value = line.substring(separator + 1);
        // App and Operator keys fill the same slot of the current entry; other keys are ignored.
        if (!key.equals("AppImage") && !key.equals("OperatorImage")) {
            if (!key.equals("AppText") && !key.equals("OperatorText")) {
                if (key.equals("AppUrl") || key.equals("OperatorUrl")) {
                    urls[count] = value;
                }
            } else {
                texts[count] = value;
            }
        } else {
            images[count] = value;
        }
        // Matches Operator anywhere in the line, key or value; the last matching entry wins.
        if (line.indexOf("Operator") >= 0) {
            operatorIndex = count;
        }
    }

    private void launchUrl(String url) {
        canvas.openUrl(url);
    }
}
