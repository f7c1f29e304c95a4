/*
 * Runs a two-state screen: in state 0 it shows an image loaded from a resource path under "/gmg/"
 * plus the label held by taskId, and in state 1 it shows the label held by pageId. handleCommand
 * dispatches first on a mode and then on a code, and either switches MenuStack state, steps index
 * and reloads the image, or rebuilds the page text. paint chooses what to draw from MenuStack
 * state. Both task ids use -1 for no task, and each is released before its replacement is started.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements ScreenHandler {

    private Image image;
/**
 * Only the -8 and -9 branches change it, and they keep it at -1 or 0; paint uses 0 to choose the
 * right-bottom anchored drawing.
 */
private int index;
private int taskId = -1;
private int pageId = -1;

    /**
     * The outer switch picks a mode (0, 2 or 1) and the inner one a code; any unmatched value
     * returns without effect.
     */
    public final void handleCommand(int state, int key, int arg) {
        switch (state) {
            case 0:
                switch (key) {
                    case -5:
                        ((GameCanvas) null).exit();
                        return;

                    case -4:
                        ((MenuStack) null).setState(1);
                        return;

                    case -3:
                        return;

                    // Steps index down with a floor of -1, then reloads: 0 goes to -1, and -1 goes
                    // to -2 and is clamped back to -1.
                    case -8:
                    {
                        index--;
                        if (index < 0)
                            index = -1;
                        loadImage();
                    }
                        return;

                    // Mirror of -8 with a ceiling of 0: -1 becomes 0, and 0 becomes 1 and is
                    // clamped back to 0.
                    case -9:
                    {
                        index++;
                        if (index >= 0)
                            index = 0;
                        loadImage();
                    }
                        return;

                    default:
                        return;
                }

            case 2:
                switch (key) {
                    case -5:
                        ((MenuStack) null).setState(0);
                        return;

                    case -4:
                        GameCanvas.pause();
                        ((GameCanvas) null).refresh();
                        return;

                    case -3:
                        return;

                    default:
                        return;
                }

            case 1:
                switch (key) {
                    case -5:
                        ((MenuStack) null).setState(0);
                        break;

                    case -3:
                        // Any page task left by an earlier -3 is released first, so at most one
                        // page task is held.
                        if (pageId != -1) {
                            GameCanvas.releaseTask(pageId);
                            pageId = -1;
                        }
                        {
                            // The page text is the heading from getString(55), then a colon and a
                            // blank line, then the body.
                            StringBuffer sb = new StringBuffer();
                            sb.append(((GameCanvas) null).getString(55));
                            sb.append(":\n\n");
                            sb.append((String) null);

                            pageId = ((GameCanvas) null).startTask(sb.toString(), -10, "\n");
                        }
                        return;

                    default:
                        return;
                }
                return;

            default:
                return;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        switch (((MenuStack) null).state) {
            case 0:
                if (index == 0) {
                    graphics.drawImage(image, -5, 0, 40); // anchor: right | bottom
                } else {
                    graphics.drawImage(image, 0, 0, 3); // anchor: hcenter | vcenter
                }
                GameCanvas.drawLabel(graphics, taskId, 0, 5, 17); // hcenter | top
                return;

            case 1:
                GameCanvas.drawLabel(graphics, pageId, 5, 0, 6); // left | vcenter
                return;

            default:
                return;
        }
    }

    /**
     * Builds the path from the "/gmg/" prefix and loads it with Image.createImage; taskId is
     * replaced only after the load succeeds, so if createImage throws, both image and taskId keep
     * their old values.
     */
    private void loadImage() {
        StringBuffer sb = new StringBuffer();
        sb.append("/gmg/");
        sb.append((String) null);

        try {
            image = Image.createImage(sb.toString());

            if (taskId != -1) {
                GameCanvas.releaseTask(taskId);
                taskId = -1;
            }
            taskId = ((GameCanvas) null).startTask(null, 0,"\n");
        } catch (Exception ignored) {
        }
    }
}
