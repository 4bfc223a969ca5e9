package com.wellaren.model.forum;

/** What the app knows of one forum module: the forum's settings, the signed-in member and the check-in. */
public class ForumSession {

    public final long moduleId;
    public ForumUser user;
    public ForumInfo forumInfo;
    public String checkInResult;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearch() {
        return forumInfo != null && "1".equals(forumInfo.guestSearchEnabled);
    }

    public boolean canMessage() {
        return user != null && "1".equals(user.canMessage);
    }

    public boolean canConverse() {
        return user != null && "1".equals(user.canConverse);
    }

    public boolean isMemberListHidden() {
        return forumInfo != null && "1".equals(forumInfo.memberListHidden);
    }

    /** Each flag is "1" or "0", as the forum gives it. */
    public static class ForumInfo {
        public String signUpEnabled;
        public String guestMembersVisible;
        public String guestSearchEnabled;
        public String memberListHidden;
    }

    public static class ForumUser {
        public long userId;
        public String username;
        public String avatarUrl;
        public String canMessage;
        public String canConverse;
    }
}
