// Stand-in for Jira's API.
package com.atlassian.jira.avatar;

import java.awt.image.BufferedImage;

public class Avatar {

    private final Long id;
    private final BufferedImage image;

    public Avatar(Long id, BufferedImage image) {
        this.id = id;
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    /**
     * Jira's Avatar has no getImage method.
     */
    public BufferedImage getImage() {
        return image;
    }
}
