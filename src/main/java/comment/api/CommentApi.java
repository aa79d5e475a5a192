/*
 * Declares the comment server's HTTP API for Retrofit, along with helpers that build its URLs and
 * headers. Each of the eight POST methods sends a caller-built string body with an Origin header
 * and returns the raw response text as a Call. The static helpers derive every absolute URL from
 * apiUrl() and supply the Origin value the server expects. CommentApiDefaults fills in that same
 * Origin when a caller passes a mask instead of one.
 */
package comment.api;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.server.YoServer;

public interface CommentApi {
    /**
     * Paths carry no leading slash, so Retrofit appends them to the path of the base URL instead
     * of replacing it; a base ending in /api/ yields /api/commenter/blockedCommenters.
     */
    @POST("commenter/blockedCommenters")
    Call<String> blockedCommenters(@Header("Origin") String origin, @Body String body);

    @POST("commenter/block")
    Call<String> blockCommenter(@Header("Origin") String origin, @Body String body);

    @POST("comment/context")
    Call<String> context(@Header("Origin") String origin, @Body String body);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String origin, @Body String body);

    @POST("comment/new")
    Call<String> newComment(@Header("Origin") String origin, @Body String body);

    @POST("commenter/self")
    Call<String> self(@Header("Origin") String origin, @Body String params);

    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String body);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(@Header("Origin") String origin, @Body String body);

    /**
     * The comment API lives on the landscape site of the app's root domain.
     */
    static String apiUrl() {
        // The scheme comes from the server settings while the host is the landscape subdomain of
        // the root domain; the trailing slash lets the helpers below append endpoint paths
        // directly.
        return YoServer.INSTANCE.getCommentoUrlScheme() + "landscape." + YoModel.getRootDomain() + "/api/";
    }

    /**
     * The following helpers give absolute URLs for endpoints reached outside the Retrofit methods
     * above; commenterInfoUrl targets the same path as self().
     */
    static String commentsUrl() {
        return apiUrl() + "comment/list";
    }

    static String commenterInfoUrl() {
        return apiUrl() + "commenter/self";
    }

    static String commenterTokenUrl() {
        return apiUrl() + "commenter/token/new";
    }

    static String profileUrl() {
        return apiUrl() + "commenter/profile";
    }

    static String googleCallbackUrl(String commenterToken, String googleAccessToken) {
        // Uri.encode percent-escapes both tokens, so a token such as a&b becomes a%26b and cannot
        // split the query into extra parameters.
        return apiUrl() + "oauth/google/callback?commenterToken=" + Uri.encode(commenterToken) + "&accessToken=" + Uri.encode(googleAccessToken);
    }

    static String huaweiCallbackUrl(String commenterToken, String huaweiIdToken) {
        // Same shape as the Google callback, but the second query parameter is named idToken
        // instead of accessToken.
        return apiUrl() + "oauth/huawei/callback?commenterToken=" + Uri.encode(commenterToken) + "&idToken=" + Uri.encode(huaweiIdToken);
    }

    /**
     * The server takes calls only from the landscape site's Origin.
     */
    static Map<String, String> headers() {
        // The Origin is always http, independent of the scheme used in apiUrl(). The returned map
        // is immutable, so callers must copy it before adding more headers.
        return Collections.singletonMap("Origin", "http://landscape." + YoModel.getRootDomain());
    }

    /**
     * The page of a landscape on the landscape site, which its comments belong to.
     */
    static String resolveLandscapeId(String shortLandscapeId) {
        // Plain prefixing with no validation: abc gives /l/abc and an empty id gives /l/.
        return "/l/" + shortLandscapeId;
    }

    /**
     * Static helpers that call the matching interface method while optionally supplying the
     * default Origin; only the origin is ever defaulted, and the body is passed through unchanged.
     */
    abstract class CommentApiDefaults {
        /**
         * The last argument must be null or the call throws UnsupportedOperationException. Bit 1
         * of mask selects the default: mask 1 replaces origin with the same http landscape Origin
         * as headers(), mask 0 keeps the caller's origin, and higher bits are ignored.
         */
        public static Call blockCommenterWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.blockCommenter(origin, params);
        }

        /**
         * Same rules as blockCommenterWithDefaults, applied to blockedCommenters; each remaining
         * helper repeats this pattern for its own endpoint.
         */
        public static Call blockedCommentersWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.blockedCommenters(origin, params);
        }

        public static Call contextWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.context(origin, params);
        }

        public static Call deleteCommentWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.deleteComment(origin, params);
        }

        public static Call newCommentWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.newComment(origin, params);
        }

        public static Call selfWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.self(origin, params);
        }

        public static Call subTreeCommentListWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.subTreeCommentList(origin, params);
        }

        public static Call unblockCommenterWithDefaults(CommentApi api, String origin, String params, int mask, Object dummy) {
            if (dummy != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            }
            if ((mask & 1) != 0) {
                origin = "http://landscape." + YoModel.getRootDomain();
            }
            return api.unblockCommenter(origin, params);
        }
    }
}
