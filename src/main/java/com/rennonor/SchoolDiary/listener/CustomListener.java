/*
 * Groups the callback contracts, one nested interface per kind of call plus one abstract class,
 * that a caller implements and hands to a request to learn its outcome. Contracts differ in their
 * outcomes: some split only success and error, some add an unauthorized case, and some hand back
 * context such as forUserId, a message id or a list position so a shared listener can match a
 * result to its request. Callbacks with no parameters report only that something happened.
 */
package com.rennonor.SchoolDiary.listener;

import com.rennonor.SchoolDiary.pojo.Authorization;
import com.rennonor.SchoolDiary.pojo.ChatMessage;
import com.rennonor.SchoolDiary.pojo.FeesConfigData;
import com.rennonor.SchoolDiary.pojo.MessageResponse;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Tag;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.pojo.Wall;

import java.util.ArrayList;

/**
 * Callbacks of the background tasks. Unless noted, onSuccess gets the response body and onError
 * the failure text, which is null when the server answered with an unexpected status.
 */
public interface CustomListener {

    interface LogInListener {
        /**
         * Gets the login body already parsed as an Authorization, along with the account id it was
         * made for.
         */
        void onSuccess(Authorization authorization, long forUserId);

        void onError(String error);
    }

    interface UserListener {
        void onSuccess(UserResponse userResponse, long forUserId);

        /**
         * Unlike most listeners here, onError gets no text, and onUnauthorized is a separate
         * outcome the implementer must handle.
         */
        void onError();

        void onUnauthorized();
    }

    interface SignupListener {
        void onSuccess(String response);

        void onError(String error);

        void onUnauthorized();
    }

    interface ResponseListener {
        void onSuccess(String response, long forUserId);

        /**
         * The error side also carries forUserId, so a failure can be tied to its account too.
         */
        void onError(String error, long forUserId);
    }

    interface EnrollmentNumberListener {
        void onSuccess(String response, long forUserId);

        void onError(String error, long forUserId);
    }

    interface StringListener {
        void onSuccess(String response, long forUserId);

        void onError(String error);

        /**
         * Empty default, so implementers that do not care about an unauthorized answer can leave
         * it out, and such a call then does nothing.
         */
        default void onUnauthorized() {
        }
    }

    interface RequestOTPListener {
        void onSuccess(String response);

        void onError();
    }

    interface VerifyOTPListener {
        void onSuccess(String response);

        void onError();
    }

    interface AddAuthorizedListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface DeleteAuthorizedListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface ExternalLinksListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface AddExternalLinkListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface DeleteExternalLinksListener {
        void onSuccess(String response);

        void onError(String error);

        void onUnauthorized();
    }

    interface SendViewMessageListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface GetMessageViewListener {
        void onSuccess(String response);

        void onError(String error);

        void onUnauthorized();
    }

    interface ApprovalListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface RejectListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface NewerThanPendingApprovalListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface ContactUsListener {
        void onSuccess(boolean sent);

        void onError();
    }

    interface VersionUpgradeListener {
        void onSuccess(boolean needsUpgrade);
    }

    interface FeesConfigDataListener {
        void onSuccess(FeesConfigData feesConfigData);

        void onError(String error);

        void onUnauthorized();
    }

    interface ContactFetchListener {
        /**
         * Hands back the contacts and the tags as separate lists, together with the account they
         * were fetched for.
         */
        void onSuccess(ArrayList<MyContact> contacts, ArrayList<Tag> tags, long forUserId);

        void onError(String error, long forUserId);
    }

    interface DaycareListener {
        /**
         * Success carries the date alongside the body, so the caller can tell which day a reply is
         * for.
         */
        void onSuccess(String response, String date);

        void onError(String error);
    }

    interface DeleteEventListener {
        /**
         * All three callbacks take no arguments, so the implementer must keep any context about
         * which event was deleted itself.
         */
        void onStart();

        void onSuccess();

        void onError();
    }

    interface MyWallListener {
        void onSuccess(ArrayList<Wall> wallItems, long olderThan, long newerThan);

        void onError(String error);
    }

    interface MyWallDetailsListener {
        void onSuccess(ChatMessage message);

        void onError(String error);
    }

    interface ChatDetailListener {
        void onSuccess(String response, String url, long localMessageId, int position, long threadId);

        /**
         * The error side carries no text, only localMessageId and position, which is all an
         * implementer gets to find the item the request was for.
         */
        void onError(long localMessageId, int position);
    }

    interface MessageReadListener {
        void onSuccess(String response, long messageId, long forUserId);

        /**
         * Both sides carry messageId and forUserId, so one listener can serve several messages and
         * accounts at once.
         */
        void onError(long messageId, long forUserId);
    }

    /**
     * A class rather than an interface, so Kotlin callers extend it with () and may leave onError
     * out.
     */
    abstract class GetRecordedVWeetListener {
        /**
         * Gets the whole body as raw bytes rather than text.
         */
        public abstract void onSuccess(byte[] data, long forUserId);

        /**
         * Empty body, so a subclass that does not override it ignores failures.
         */
        public void onError() {
        }
    }

    interface AttendancePostListener {
        void onSuccess(String response);

        void onError(String error);
    }

    interface SingleStaffAttendancePostListener {
        /**
         * userId is a boxed Long, so unlike the long ids elsewhere it may be null.
         */
        void onSuccess(String response, Long userId, String mode);

        void onError(String error);
    }

    interface FooterMenuSelectedListener {
        void clickedItem(String clicked);
    }

    interface NewMessageSendListener1 {
        void onSuccess(ArrayList<MessageResponse> list, String localMsgId, int position, String messageType);

        void onError(String localMsgId);
    }
}
