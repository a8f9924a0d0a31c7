// Stand-in for Jira's API.
package com.atlassian.jira.avatar;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarService {

    private final Map<String, Long> userAvatars = new ConcurrentHashMap<String, Long>();

    public void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId) {
        if (ComponentAccessor.getAvatarManager().getById(avatarId) == null) {
            throw new IllegalArgumentException("no avatar with id " + avatarId);
        }
        userAvatars.put(user.getKey(), avatarId);
    }

    public Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        Long avatarId = userAvatars.get(avatarUser.getKey());
        // When a user has no custom avatar this stub returns null, whereas Jira returns its
        // default user avatar.
        return avatarId == null ? null : ComponentAccessor.getAvatarManager().getById(avatarId);
    }
}
