// Stand-in for Jira's API.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class AvatarManager {

    private final Map<Long, Avatar> avatars = new ConcurrentHashMap<Long, Avatar>();
    /**
     * Ids come from an in-memory counter, first giving 10001, while Jira assigns them from its
     * database.
     */
    private final AtomicLong ids = new AtomicLong(10000);

    public Avatar create(String fileName, String contentType, ApplicationUser owner, InputStream imageData, Selection croppingSelection) throws IOException {
        if (imageData == null) {
            throw new IOException("no image data for the avatar");
        }
        BufferedImage image = ImageIO.read(imageData);
        if (image == null) {
            throw new IOException("the avatar is not a " + contentType + " image");
        }
        Avatar avatar = new Avatar(ids.incrementAndGet(), image.getSubimage(croppingSelection.getTopLeftX(),
                croppingSelection.getTopLeftY(), croppingSelection.getWidth(), croppingSelection.getHeight()));
        avatars.put(avatar.getId(), avatar);
        return avatar;
    }

    public Avatar getById(Long avatarId) {
        return avatars.get(avatarId);
    }
}
