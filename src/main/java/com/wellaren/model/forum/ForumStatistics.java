package com.wellaren.model.forum;

/** The forum's counts; a count that the forum leaves out is null. */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
