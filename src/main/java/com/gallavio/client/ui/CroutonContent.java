package com.gallavio.client.ui;

/**
 * Content needed by a Crouton to be displayed
 */
public class CroutonContent {

    public static final int DEFAULT_COLOR = -1;
    public static final int DEFAULT_ALPHA = 255;
    /**
     * A Box holding null, different from NO_IMAGE, which is a null Box reference; the two must not
     * be confused.
     */
    public static final Box DEFAULT_IMAGE = new Box(null);
    /**
     * Because this is null, setOnClick(null) also means there is no special action.
     */
    public static final Runnable NO_SPECIAL_ACTION = null;
    public static final Box NO_IMAGE = null;

    private int backgroundColor = DEFAULT_COLOR;
    private int alphaOnBackground = DEFAULT_ALPHA;
    private int foregroundColor = DEFAULT_COLOR;

    private Runnable onClick = NO_SPECIAL_ACTION;

    private Box image;

    private String text;
    private Long id;
    private boolean permanent;
    private CroutonCategory category;

    private boolean showOnItems = false;

    //a shared counter to assign crouton Ids
    private static Long lastId = 0l;

    /**
     * A Crouton category identifies a particular type of Crouton.
     */
    public enum CroutonCategory {
        CONNECTIVITY_WARNING,
        ERROR_NOTIFICATION,
        CHROMECAST_CASTING
    }



    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        this.category = category;
        // Increment and read happen together under the lock, so two threads cannot take the same
        // id.
        synchronized (CroutonContent.class) {
            lastId++;
            this.id = lastId;
        }
    }

    public String getText() {
        return text;
    }

    public CroutonCategory getCategory() {
        return category;
    }

    /**
     * Set as permanent TRUE to make the Crouton stay displayed until DisplayManager#hideCrouton is explicitly called.
     * FALSE default, and it makes it disappear by hitting back button or automatically
     * after a timeout
     * @param permanent
     */
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Tells if this Crouton should be cleaned only by an explicitly call to
     * DisplayManager#hideCrouton.
     * @return TRUE if it should be manually cleared
     */
    public boolean isPermanent() {
        return permanent;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setForegroundColor(int color) {
        this.foregroundColor = color;
    }

    public void setImage(Box image) {
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public Box getImage() {
        return image;
    }

    public void setOnClick(Runnable onClickAction) {
        this.onClick = onClickAction;
    }

    public boolean isShowOnItems() {
        return showOnItems;
    }

    public void setShowOnItems(boolean showOnItems) {
        this.showOnItems = showOnItems;
    }

    public int getAlphaOnBackground() {
        return alphaOnBackground;
    }

    public void setAlphaOnBackground(int alphaOnBackground) {
        this.alphaOnBackground = alphaOnBackground;
    }

    /**
     * Returns false when no action is set, so the caller can apply its default click handling.
     */
    public boolean onClick() {
        if (onClick == NO_SPECIAL_ACTION) {
            return false;
        } else {
            onClick.run();
            return true;
        }
    }

}
