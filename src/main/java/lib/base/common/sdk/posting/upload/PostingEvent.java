package lib.base.common.sdk.posting.upload;

import lib.base.common.sdk.posting.upload.model.PostingRecord;

/**
 * What the posting service broadcasts to the app (action "navergame.sdk.posting.event"): the
 * event type as "broadType", the record as "postingData" and, for errors, "errorMessage".
 */
public class PostingEvent {
    public PostingRecord record;
    public int type;
    public String errorMessage;

    public static final class EventType {
        /** A step has started. */
        public static final int GOING = 1;
        /** The record is done; it carries the feed id. */
        public static final int DONE = 2;
        public static final int ERROR = 3;
        public static final int CANCEL = 4;

        private EventType() {
        }
    }
}
