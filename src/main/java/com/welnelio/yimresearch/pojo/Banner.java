package com.welnelio.yimresearch.pojo;

/**
 * A home-screen banner: image and the page it links to.
 */
public class Banner {
    private int id;
    private String name;
    private String image;
    private String link;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    /**
     * encode true escapes the spaces of the address, so it can be requested as given.
     */
    public void setImage(String image, boolean encode) {
        this.image = encode ? News.encodeSpaces(image) : image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
