/*
 * Shows a series of pages, one centred image each, for a fixed time apiece, and sets finished
 * after the last. handleTransition builds the pages on event -3 and runs the timer on -1; paint
 * draws the current page.
 */
import javax.microedition.lcdui.Graphics;

public final class Tutorial implements TransitionHandler {
    private GameHost imageSource;
    StateTracker controller;
    private int screenWidth;
    private int screenHeight;
    private Preview[] pages;
    private int index;
    private int timer;
    boolean finished;

    public Tutorial(GameHost src) {
        this.imageSource = src;
        this.screenWidth = Config.screenWidth;
        this.screenHeight = Config.screenHeight;
    }

    @Override
    public final void handleTransition(int state, int event, int delta) {
        // Only state 0 is handled; other values do nothing.
        switch (state) {
            case 0:
                switch (event) {
                    case -3:
                        this.timer = 1500;
                        int[] indices = GameData.indexPair;
                        this.pages = new Preview[indices.length];
                        for (int i = 0; i < indices.length; i++) {
                            this.pages[i] = new Preview();
                            int id = indices[i];
                            int w = this.imageSource.getImageWidth(id);
                            int h = this.imageSource.getImageHeight(id);
                            // Centres the image: a 200-wide image on a 240-wide screen gets dx 20.
                            int dx = (this.screenWidth - w) / 2;
                            int dy = (this.screenHeight - h) / 2;
                            this.pages[i].addSprite(this.imageSource, id, dx, dy, w, h, 20, 100);
                        }
                        break;
                    case -1: {
                        // The page changes once the timer drops below zero. With delta 100 per
                        // call, the sixteenth call takes 1500 to -100 and advances. On the last
                        // page the index stays put and finished is set instead.
                        this.timer -= delta;
                        if (this.timer < 0) {
                            if (this.pages.length - 1 == this.index) {
                                this.finished = true;
                            } else {
                                this.timer = 1500;
                                this.index++;
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }

    public synchronized final void paint(Graphics g) {
        if (this.currentPage() != null) {
            this.currentPage().paint(g);
        }
    }

    private Preview currentPage() { return this.pages[this.index]; }
}
