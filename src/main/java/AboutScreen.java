/*
 * Drives a small screen with three states: state 0 shows an image and a wrapped text block, state
 * 1 shows a popup text block, and state 2 offers leaving through the host. In state 0, index steps
 * between 0 and -1 and both are reloaded on each step. handleTransition takes key events and moves
 * between states through controller, while paint draws according to controller.currentState, so
 * controller must be set before either is called. Text blocks are ids owned by the host.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen implements TransitionHandler
{
    private GameHost host;
    /**
     * Package-visible and not set in this class; its currentState picks what paint draws and
     * requestState switches states.
     */
    StateTracker controller;
    /**
     * Starts at 0 and is only ever set to 0 or -1 by the key handling below.
     */
    private int index;
    private Image image;
    /**
     * Host text ids, -1 when none is held; each is released before a new one replaces it.
     */
    private int popupId;
    private int textId;

    public AboutScreen(GameHost host)
    {
        this.host = host;
        this.popupId = -1;
        this.textId = -1;
    }

    /**
     * state selects the key table (0, 1 or 2). Events not listed in a table are ignored.
     */
    public final void handleTransition(int state, int event, int param)
    {
        // In state 0, -5 opens the host menu and -4 asks controller for state 1; in states 1 and
        // 2, -5 returns to state 0.
        switch (state) {
            case 0:
                switch (event) {
                    case -9:
                        // Stepping up from -1 lands on 0, and from 0 stays at 0; the break leads
                        // to loadImage after the switch.
                        this.index++;
                        if (this.index >= 0) {
                            this.index = 0;
                            break;
                        }
                        break;
                    case -8:
                        // Stepping down from 0 gives -1, and from -1 stays at -1.
                        this.index--;
                        if (this.index < 0) {
                            this.index = -1;
                        }
                        loadImage();
                        return;
                    case -5:
                        this.host.showMenu();
                        return;
                    case -4:
                        this.controller.requestState(1);
                        return;
                    case -3:
                        return;
                    default:
                        return;
                }
                loadImage();
                return;
            case 1:
                switch (event) {
                    case -5:
                        this.controller.requestState(0);
                        return;
                    case -3:
                        // The previous popup block is released first, so at most one popup id is
                        // held.
                        if (this.popupId != -1) {
                            this.host.releaseText(this.popupId);
                            this.popupId = -1;
                        }
                        // Wrapped to screenWidth - 10, which is 166 pixels at the 176-pixel width
                        // set by Config.
                        this.popupId = this.host.wrapTextAt(new StringBuffer().append(this.host.getString(55)).append(":\n\n").append((String) null).toString(), Config.screenWidth - 10, "\n");
                        return;
                    default:
                        return;
                }
            case 2:
                switch (event) {
                    case -5:
                        this.controller.requestState(0);
                        return;
                    case -4:
                        GameHost.openUrl();
                        this.host.quit();
                        return;
                    case -3:
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final synchronized void paint(Graphics g)
    {
        switch (this.controller.currentState) {
            case 0:
                // Index 0 anchors the image at its bottom-right corner (anchor 40); index -1
                // centres it on 0,0 (anchor 3).
                if (this.index == 0) {
                    g.drawImage(this.image, -5, 0, 40);
                } else {
                    g.drawImage(this.image, 0, 0, 3);
                }
                this.host.drawTextBlock(g, this.textId, 0, 5, 17);
                return;
            case 1:
                // Anchor 6 is LEFT with VCENTER, which drawTextBlock turns into a top shifted up
                // by half the block height.
                this.host.drawTextBlock(g, this.popupId, 5, Config.screenHeight / 2, 6);
                return;
            default:
                return;
        }
    }

    private void loadImage()
    {
        String path = new StringBuffer().append("/gmg/").append((String) null).toString();
        // Any exception while creating the image leaves the previous image and text id in place.
        try {
            this.image = Image.createImage(path);
            if (this.textId != -1) {
                this.host.releaseText(this.textId);
                this.textId = -1;
            }
            this.textId = this.host.wrapTextAt(null, 0, "\n");
        } catch (Exception e) {
        }
    }
}
