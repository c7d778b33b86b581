/*
 * Record of one listed game: its display name, description, thumbnail address passed to the image
 * loader and launch link. All four are set once in the constructor and only read afterward.
 */
package solitaire.H5Game;

public class SoftGameItemBean {
    private String mName;
    private String mDescription;
    private String mThumb;
    private String mLink;

    public SoftGameItemBean(String name, String description, String thumb, String link) {
        mName = name;
        mDescription = description;
        mThumb = thumb;
        mLink = link;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    public String getThumb() {
        return mThumb;
    }
}
