/*
 * Groups scroll-position events by list. Feed and Follow hold only a position, UserNew adds a user
 * id, and UserLike reuses UserNew unchanged, so a handler testing instanceof UserNew also matches
 * UserLike. Neither the empty outer class nor its nested classes implement BaseEvent, unlike the
 * other events.
 */
package com.calbenor.android.entity.event;

public class RecyclerViewScrollEvent {

    public static class Base {
        /**
         * Package-private, so same-package code can read it directly as well as through
         * getPosition.
         */
        int position;

        public Base(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class Feed extends Base {

        public Feed(int position) {
            super(position);
        }
    }

    public static class Follow extends Base {

        public Follow(int position) {
            super(position);
        }
    }

    public static class UserNew extends Base {
        String userId;

        public String getUserId() {
            return userId;
        }

        public UserNew(String id, int position) {
            super(position);
            userId = id;
        }
    }

    public static class UserLike extends UserNew {

        public UserLike(String id, int position) {
            super(id, position);
        }
    }

}
