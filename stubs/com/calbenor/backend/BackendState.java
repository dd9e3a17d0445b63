// Small working replacement of the app's server, which can't be had (see BackendServer): the
// in-memory state that every answer is read from and that the calls change. It starts with a
// small seed of users, hashtags, music and videos made here.
package com.calbenor.backend;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BackendState {

    static final class User {
        String uid;
        String username;
        int gender;
        String identityType;
        String biography = "";
        String birthday = "";
        int userType;
        int register;
        int userSource;
        String email = "";
        /** The number the user is reached at, as entered with its country code; "" for none. */
        String phone = "";
        int commentPrivacy;
        int cityId;
        int countryId;
        int color;
        byte[] avatar;
        long avatarVersion;
    }

    static final class Video {
        String id;
        String ownerUid;
        String title;
        List<String> hashtagIds = new ArrayList<>();
        int musicId;
        String privateStatus = "anybody";
        boolean deleted;
        long duration;
        long createTime;
        int width = 96;
        int height = 160;
        int color;
        byte[] mp4;
        byte[] cover;
        int vvCount;
        int shareCount;
        int featuredStatus;
    }

    static final class Comment {
        String cid;
        String vid;
        String uid;
        String body;
        long tm;
        String rootCid;
        String refCid;
        String replyToUid;
        Set<String> likes = new LinkedHashSet<>();
    }

    static final class Notice {
        long id;
        String toUid;
        int type;
        String actorUid;
        String vid;
        String cid;
        String replyId;
        String commentBody;
        long ctime;
    }

    static final class Hashtag {
        String id;
        String tag;
        String creatorUid;
        int color;
        /** The music bound to the hashtag, that its record button starts with; 0 for none. */
        int musicId;
    }

    static final class Music {
        int id;
        int tabId;
        String title;
        String singer;
        int seconds;
        double frequency;
        int color;
        byte[] wav;
        String md5;
    }

    /** A sticker of the editor's catalogue or a magic effect of the recorder's, with its package. */
    static final class Asset {
        int id;
        String name;
        /** The name shown in Arabic (stickers). */
        String arabicName;
        int color;
        byte[] zip;
        String md5;
    }

    static final class Place {
        int id;
        String name;
        String code;
        int parentId;

        Place(int id, String name, String code, int parentId) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.parentId = parentId;
        }
    }

    static final class Upload {
        String token;
        String ownerUid;
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        ByteArrayOutputStream video = new ByteArrayOutputStream();
    }

    /**
     * The app's current release, which signin offers to callers on an older version. It starts as
     * version 1.1, one above the app's 1.0, on the store page of the app's package.
     */
    static final class Release {
        String appVer = "1.1";
        String title = "Vaka 1.1";
        String content = "Faster feed loading and new recording effects.";
        long size = 24 * 1024 * 1024;
        String md5 = "5f2b7c0e9d4a1b3c8e6f7a9d0c1b2e3f";
        String downloadUrl = "https://play.google.com/store/apps/details?id=com.alibaba.vaka.video";
        boolean isForce;
        /** Days between the app's automatic prompts. */
        int freq = 1;
        long createTime = now();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Hashtag> hashtags = new LinkedHashMap<>();
    final Map<Integer, Music> music = new LinkedHashMap<>();
    /** Music categories: id to name. */
    final Map<Integer, String> musicTabs = new LinkedHashMap<>();
    final Map<Integer, Asset> stickers = new LinkedHashMap<>();
    final Map<Integer, Asset> magicEffects = new LinkedHashMap<>();
    final Map<Integer, Place> countries = new LinkedHashMap<>();
    final Map<Integer, Place> provinces = new LinkedHashMap<>();
    final Map<Integer, Place> cities = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Session cookie value to uid. */
    final Map<String, String> sessions = new HashMap<>();
    /** Login keys (third-party account or phone, as the opaque values the app sends) to uid. */
    final Map<String, String> accounts = new HashMap<>();
    /** uid to the videos it liked, in the order liked. */
    final Map<String, LinkedHashSet<String>> likes = new HashMap<>();
    /** follower uid to (followed uid to follow source), in the order followed. */
    final Map<String, LinkedHashMap<String, String>> follows = new HashMap<>();
    final Map<String, Set<String>> notInterested = new HashMap<>();
    final Map<String, LinkedHashSet<Integer>> favoriteMusic = new HashMap<>();
    /** uid to the time (s) it last loaded its follow feed. */
    final Map<String, Long> followFeedSeen = new HashMap<>();
    /** Phone key to {code, time in ms}. */
    final Map<String, String[]> verificationCodes = new HashMap<>();
    final Map<String, String> shortLinks = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<String> logs = new ArrayList<>();
    final Release release = new Release();

    private long nextId = 10000;

    String newId() {
        return String.valueOf(++nextId);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    BackendState() {
        seedPlaces();
        seedMusic();
        seedStickersAndMagic();
        long now = now();
        User[] seedUsers = {
                user("Layla", 2, "facebook", "Dance every day", 0x4466cc, 101),
                user("Omar", 1, "google", "Food and travel", 0xcc6633, 201),
                user("Sara", 2, "facebook", "Music lover", 0x33aa66, 301),
                user("Karim", 1, "google", "", 0x996699, 102),
        };
        // The numbers that find-friends matches against the contacts on a phone.
        for (int i = 0; i < seedUsers.length; i++) {
            seedUsers[i].phone = "+20100000000" + (i + 1);
        }
        String[][] seedVideos = {
                {"Morning dance", "#dance #fun", "1"},
                {"Street food tour", "#food #travel", "3"},
                {"Sunset by the sea", "#travel", "0"},
                {"Guitar cover", "#music", "2"},
                {"Dance challenge", "#dance", "1"},
                {"Best falafel in town", "#food", "4"},
                {"New song practice", "#music #fun", "5"},
                {"Weekend trip", "#travel #fun", "0"},
                {"Dance in the rain", "#dance", "1"},
                {"Home cooking", "#food", "3"},
                {"Drum session", "#music", "2"},
        };
        for (int i = 0; i < seedVideos.length; i++) {
            User owner = seedUsers[i % seedUsers.length];
            Video v = addVideo(owner.uid, seedVideos[i][0], seedVideos[i][1], Integer.parseInt(seedVideos[i][2]), 10000,
                    now - (seedVideos.length - i) * 3600L);
            v.mp4 = BackendMedia.mp4(v.width, v.height, 10, v.color);
            v.cover = BackendMedia.png(v.width, v.height, v.color);
            v.vvCount = 40 * (i + 1);
            v.featuredStatus = i == 1 ? 1 : 0;
        }
        hashtagByTag("dance").musicId = 1;
        List<Video> all = new ArrayList<>(videos.values());
        follow(seedUsers[0].uid, seedUsers[1].uid, "0");
        follow(seedUsers[1].uid, seedUsers[0].uid, "0");
        follow(seedUsers[2].uid, seedUsers[0].uid, "0");
        follow(seedUsers[3].uid, seedUsers[2].uid, "0");
        // Karim takes comments only from the people he follows.
        seedUsers[3].commentPrivacy = 1;
        like(seedUsers[1].uid, all.get(0).id);
        like(seedUsers[2].uid, all.get(0).id);
        like(seedUsers[0].uid, all.get(1).id);
        like(seedUsers[3].uid, all.get(3).id);
        Comment c = addComment(all.get(0).id, seedUsers[1].uid, "Great moves!", null);
        addComment(all.get(0).id, seedUsers[0].uid, "Thank you!", c);
        addComment(all.get(1).id, seedUsers[2].uid, "Looks delicious", null);
        notices.clear();
    }

    private User user(String name, int gender, String identityType, String bio, int color, int cityId) {
        User u = new User();
        u.uid = newId();
        u.username = name;
        u.gender = gender;
        u.identityType = identityType;
        u.biography = bio;
        u.color = color;
        setHometown(u, cityId, 0);
        users.put(u.uid, u);
        return u;
    }

    User newUser(String identityType, int userType) {
        User u = new User();
        u.uid = newId();
        u.username = (userType == 2 ? "guest" : "user") + u.uid;
        u.identityType = identityType;
        u.userType = userType;
        u.color = 0x808080 ^ (int) (Long.parseLong(u.uid) * 0x2f1a3b) & 0xffffff;
        users.put(u.uid, u);
        return u;
    }

    String newSession(String uid) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uid);
        return token;
    }

    void setHometown(User u, int cityId, int countryId) {
        Place city = cities.get(cityId);
        u.cityId = city != null ? city.id : 0;
        u.countryId = city != null ? provinces.get(city.parentId).parentId : (countries.containsKey(countryId) ? countryId : 0);
    }

    private void seedPlaces() {
        String[][] data = {
                {"Egypt", "EG", "Cairo:Cairo,Giza", "Alexandria:Alexandria,Borg El Arab"},
                {"Saudi Arabia", "SA", "Riyadh:Riyadh,Al Kharj", "Makkah:Jeddah,Taif"},
                {"India", "IN", "Maharashtra:Mumbai,Pune", "Karnataka:Bengaluru,Mysuru"},
        };
        int provinceId = 10;
        for (int c = 0; c < data.length; c++) {
            int countryId = c + 1;
            int cityId = countryId * 100;
            countries.put(countryId, new Place(countryId, data[c][0], data[c][1], 0));
            for (int i = 2; i < data[c].length; i++) {
                String[] pc = data[c][i].split(":");
                provinces.put(provinceId, new Place(provinceId, pc[0], "", countryId));
                for (String name : pc[1].split(",")) {
                    cityId++;
                    cities.put(cityId, new Place(cityId, name, "", provinceId));
                }
                provinceId++;
            }
        }
    }

    /** Two stickers (a solid square each) and two magic effects (a colour wash each). */
    private void seedStickersAndMagic() {
        stickers.put(1, asset(1, "Red", "\u0623\u062d\u0645\u0631", 0xdd3344, BackendMedia.stickerZip("red", 0xdd3344)));
        stickers.put(2, asset(2, "Blue", "\u0623\u0632\u0631\u0642", 0x3366dd, BackendMedia.stickerZip("blue", 0x3366dd)));
        magicEffects.put(1, asset(1, "Warm", null, 0xffaa44, BackendMedia.magicZip("1", 0xffaa44)));
        magicEffects.put(2, asset(2, "Cool", null, 0x44aaff, BackendMedia.magicZip("2", 0x44aaff)));
    }

    private static Asset asset(int id, String name, String arabicName, int color, byte[] zip) {
        Asset a = new Asset();
        a.id = id;
        a.name = name;
        a.arabicName = arabicName;
        a.color = color;
        a.zip = zip;
        a.md5 = BackendMedia.md5(zip);
        return a;
    }

    private void seedMusic() {
        musicTabs.put(1, "Pop");
        musicTabs.put(2, "Classic");
        String[][] data = {
                {"Summer Beat", "DJ Nour", "1"},
                {"Desert Wind", "Rami", "2"},
                {"City Lights", "Mira", "1"},
                {"Old Oud", "Hassan", "2"},
                {"Happy Steps", "Lina", "1"},
        };
        for (int i = 0; i < data.length; i++) {
            Music m = new Music();
            m.id = i + 1;
            m.title = data[i][0];
            m.singer = data[i][1];
            m.tabId = Integer.parseInt(data[i][2]);
            m.seconds = 10;
            m.frequency = 330 + 55 * i;
            m.color = 0x336699 + i * 0x141008;
            music.put(m.id, m);
        }
    }

    Video addVideo(String ownerUid, String title, String hashtagText, int musicId, long duration, long time) {
        Video v = new Video();
        v.id = newId();
        v.ownerUid = ownerUid;
        v.title = title == null ? "" : title;
        v.musicId = music.containsKey(musicId) ? musicId : 0;
        v.duration = duration;
        v.createTime = time;
        v.color = (int) (Long.parseLong(v.id) * 0x5a3c1f) & 0xffffff;
        for (String tag : parseTags(hashtagText)) {
            Hashtag h = hashtagByTag(tag);
            if (h == null) {
                h = new Hashtag();
                h.id = newId();
                h.tag = tag;
                h.creatorUid = ownerUid;
                h.color = (int) (Long.parseLong(h.id) * 0x3b5f17) & 0xffffff;
                hashtags.put(h.id, h);
            }
            if (!v.hashtagIds.contains(h.id)) {
                v.hashtagIds.add(h.id);
            }
        }
        videos.put(v.id, v);
        return v;
    }

    /** "#a #b c" gives [a, b, c]: words split on spaces and '#', without the '#'. */
    static List<String> parseTags(String text) {
        List<String> tags = new ArrayList<>();
        if (text != null) {
            for (String word : text.split("[\\s#]+")) {
                if (!word.isEmpty() && !tags.contains(word)) {
                    tags.add(word);
                }
            }
        }
        return tags;
    }

    Hashtag hashtagByTag(String tag) {
        for (Hashtag h : hashtags.values()) {
            if (h.tag.equalsIgnoreCase(tag)) {
                return h;
            }
        }
        return null;
    }

    /** A video the viewer may see: present, not deleted, and public unless the viewer owns it. */
    Video visibleVideo(String vid, String viewerUid) {
        Video v = videos.get(vid);
        if (v == null || v.deleted) {
            return null;
        }
        return isPublic(v) || v.ownerUid.equals(viewerUid) ? v : null;
    }

    static boolean isPublic(Video v) {
        return !v.deleted && !"private".equals(v.privateStatus);
    }

    /** Public videos, newest first. */
    List<Video> publicVideos() {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (isPublic(v)) {
                list.add(0, v);
            }
        }
        return list;
    }

    boolean like(String uid, String vid) {
        boolean added = likes.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(vid);
        Video v = videos.get(vid);
        if (added && v != null) {
            notify(v.ownerUid, 2, uid, vid, null);
        }
        return added;
    }

    boolean unlike(String uid, String vid) {
        Set<String> set = likes.get(uid);
        return set != null && set.remove(vid);
    }

    boolean liked(String uid, String vid) {
        Set<String> set = uid == null ? null : likes.get(uid);
        return set != null && set.contains(vid);
    }

    int likeCount(String vid) {
        int n = 0;
        for (Set<String> set : likes.values()) {
            if (set.contains(vid)) {
                n++;
            }
        }
        return n;
    }

    void follow(String from, String to, String source) {
        LinkedHashMap<String, String> map = follows.computeIfAbsent(from, k -> new LinkedHashMap<>());
        if (!map.containsKey(to)) {
            map.put(to, source);
            notify(to, 5, from, null, null);
        }
    }

    boolean follows(String from, String to) {
        Map<String, String> map = from == null ? null : follows.get(from);
        return map != null && map.containsKey(to);
    }

    List<String> following(String uid) {
        Map<String, String> map = follows.get(uid);
        List<String> list = new ArrayList<>();
        if (map != null) {
            list.addAll(map.keySet());
        }
        return list;
    }

    List<String> followers(String uid) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> e : follows.entrySet()) {
            if (e.getValue().containsKey(uid)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    Comment addComment(String vid, String uid, String body, Comment ref) {
        Comment c = new Comment();
        c.cid = newId();
        c.vid = vid;
        c.uid = uid;
        c.body = body;
        c.tm = now();
        if (ref != null) {
            c.refCid = ref.cid;
            c.rootCid = ref.rootCid != null ? ref.rootCid : ref.cid;
            c.replyToUid = ref.uid;
        }
        comments.put(c.cid, c);
        Video v = videos.get(vid);
        if (ref != null) {
            notify(ref.uid, 4, uid, vid, c);
        } else if (v != null) {
            notify(v.ownerUid, 3, uid, vid, c);
        }
        return c;
    }

    /** Comments of a video that are not deleted, in the order written. */
    List<Comment> commentsOf(String vid) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.vid.equals(vid)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Removes a comment and, for a root, its replies; returns how many were removed. */
    int deleteComment(Comment c) {
        int removed = 0;
        for (Comment other : new ArrayList<>(comments.values())) {
            if (other == c || c.cid.equals(other.rootCid)) {
                comments.remove(other.cid);
                removed++;
            }
        }
        return removed;
    }

    /** May uid comment on the video? Follows the owner's comment privacy (0 all, 1 whom I follow, 2 my followers). */
    boolean mayComment(String uid, Video v) {
        User owner = users.get(v.ownerUid);
        if (owner == null || uid.equals(owner.uid)) {
            return true;
        }
        switch (owner.commentPrivacy) {
            case 1:
                return follows(owner.uid, uid);
            case 2:
                return follows(uid, owner.uid);
            default:
                return true;
        }
    }

    void notify(String toUid, int type, String actorUid, String vid, Comment comment) {
        if (toUid == null || toUid.equals(actorUid)) {
            return;
        }
        Notice n = new Notice();
        n.id = Long.parseLong(newId());
        n.toUid = toUid;
        n.type = type;
        n.actorUid = actorUid;
        n.vid = vid;
        if (comment != null) {
            n.cid = comment.rootCid != null ? comment.rootCid : comment.cid;
            n.replyId = comment.rootCid != null ? comment.cid : "";
            n.commentBody = comment.body;
        }
        n.ctime = now();
        notices.add(n);
    }

    /** Videos of a hashtag that anyone may see, newest first. */
    List<Video> hashtagVideos(String hashtagId) {
        List<Video> list = new ArrayList<>();
        for (Video v : publicVideos()) {
            if (v.hashtagIds.contains(hashtagId)) {
                list.add(v);
            }
        }
        return list;
    }

    List<Video> musicVideos(int musicId) {
        List<Video> list = new ArrayList<>();
        for (Video v : publicVideos()) {
            if (v.musicId == musicId) {
                list.add(v);
            }
        }
        return list;
    }

    /** Videos of an owner, newest first; private ones only for the owner. */
    List<Video> userVideos(String uid, String viewerUid) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.ownerUid.equals(uid) && visibleVideo(v.id, viewerUid) != null) {
                list.add(0, v);
            }
        }
        return list;
    }

    int videoCount(String uid, String viewerUid) {
        return userVideos(uid, viewerUid).size();
    }

    /** Likes a user's videos have received. */
    int likesReceived(String uid) {
        int n = 0;
        for (Set<String> set : likes.values()) {
            for (String vid : set) {
                Video v = videos.get(vid);
                if (v != null && !v.deleted && v.ownerUid.equals(uid)) {
                    n++;
                }
            }
        }
        return n;
    }

    Set<String> notInterestedOf(String uid) {
        Set<String> set = uid == null ? null : notInterested.get(uid);
        return set == null ? new HashSet<>() : set;
    }
}
