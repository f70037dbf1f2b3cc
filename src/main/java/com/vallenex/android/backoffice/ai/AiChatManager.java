/*
 * Runs a chat with a remote AI service about the content currently being played. Authentication
 * happens once and is shared as a cached promise. Both initAiPromise and selectItem wait on it
 * before calling initSession, which finds or creates a server session, switches it to the current
 * content, and caches the content-change message, the prompt list and the onboarding message.
 * getNextChatItem turns a chosen prompt into chat items and a new prompt list. On failures with a
 * response code up to 404, the public entry points call clearData and retry once. A 401 during
 * authentication also records the current authorization header, so
 * isAiInitPostponedForSessionUpdate can hold back re-initialization until auto-login replaces that
 * header.
 */
package com.vallenex.android.backoffice.ai;

import android.text.TextUtils;
import android.widget.Toast;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ai.models.AiItem;
import com.vallenex.android.backoffice.ai.models.AuthenticationInfo;
import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.backoffice.ai.models.Prompt;
import com.vallenex.android.backoffice.ai.models.messages.SVGChatMessage;
import com.vallenex.android.backoffice.ai.models.messages.TextChatMessage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiChatManager extends AbsDataManager {

    /**
     * Both values are read from string resources once, in the constructor, and sent with every
     * request to the AI server.
     */
    private final String mServerUrl, mApiKey;

    private String mCurrentContentId;
    private String mContentType;
    private String mCurrentSession;
    private PlayMode mMode;
    /**
     * Stays null until initSession or getNextChatItem completes, and returns to null after
     * clearData, so getCurrentPrompts can return null.
     */
    private List<Prompt> mCurrentPrompts = null;
    private ChatItem mContentChangeItem;
    private ChatItem mOnboardingItem;
    /**
     * A single list is reused. Each getNextChatItem call clears and refills it, and then returns
     * it, so a list handed out earlier changes with the next call.
     */
    private final List<ChatItem> mCurrentItems = new ArrayList<>();

    private Promise<AuthenticationInfo> authenticationInfoPromise;

    private boolean isOnboardingDisplayed = false;
    private boolean isAiManagerInitialized = false;

    /**
     * Holds the Authorization header value seen when authentication returned 401; null means
     * re-initialization is not being held back.
     */
    private String lastFailToken = null;

    public AiChatManager(ItvSession session, ItvEdgeManager edgeManager) {
        super(session, edgeManager);
        mServerUrl = session.getContext().getString(R.string.ai_server_url);
        mApiKey = session.getContext().getString(R.string.ai_api_key);
    }

    /**
     * The first caller starts authentication, and later callers wait on the same cached promise
     * until forgetAuthenticatePromise drops it.
     */
    private Promise<AuthenticationInfo> getAuthenticationInfoPromise() {
        if (authenticationInfoPromise == null) {
            authenticationInfoPromise = authenticatePromise();
        }
        return Promise.forPromise(authenticationInfoPromise);
    }

    /**
     * Clearing the stored result and the field makes the next getAuthenticationInfoPromise call
     * authenticate again from scratch.
     */
    private void forgetAuthenticatePromise() {
        if (authenticationInfoPromise != null) {
            authenticationInfoPromise.forgetResult(Promise.Amnesia.FULL);
            authenticationInfoPromise = null;
        }
    }

    private Promise<AuthenticationInfo> authenticatePromise() {
        ItvEdgeManager session = getEdgeManager();
        ItvSession itvSession = getSession();
        return session.getNetwork().makePromise(() -> {
            JSONObject authRespGen = session.aiChatAuthenticate(mServerUrl, mApiKey,
                    SharedUtils.getDevicePlatform(itvSession), LoginUtils.getVerisonName(itvSession.getContext()));
            String token = authRespGen.optString("token");
            String mToken = authRespGen.optString("mToken");
            // Both tokens are required. If either is missing, the exception raised here goes
            // through the catch_ handler below like a network failure.
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(mToken)) {
                throw new EdgeCommException("Failed to authenticate with AI server");
            }
            return Promise.forValue(new AuthenticationInfo(token, mToken));
        }).catch_(error -> {
            // Any authentication failure wipes all cached chat state, including this promise, so
            // the next call authenticates again.
            clearData(true);
            // Only a 401 starts auto-login. The current header is recorded first, so
            // isAiInitPostponedForSessionUpdate can tell when login has produced a new one.
            if (error instanceof EdgeCommException && ((EdgeCommException) error).getResponseCode() == 401) {
                setLastFailToken();
                Toast.makeText(itvSession.getContext(), R.string.app_will_reload_with_updated_info, Toast.LENGTH_LONG).show();
                getEdgeManager().doAutoLogin();
            }
            // The error is passed on after handling, so callers of initAiPromise and selectItem
            // still see the failure.
            return Promise.forError(error);
        });
    }

    public Promise<String> initAiPromise(String seriesId, String contentType, PlayMode mode,
                                         boolean retryIfError, boolean isHighlightingEnabled) {
        return getAuthenticationInfoPromise()
                .alsoPromise(authenticationInfo -> initSession(seriesId, contentType, mode, authenticationInfo, isHighlightingEnabled)
                        .catch_(error -> {
                            // Retries happen at most once, because the recursive call passes
                            // false. For example, a 404 with retryIfError true clears state,
                            // authenticates again and retries, and a second 404 is then returned
                            // as an error. A 500 is returned at once.
                            if (error instanceof EdgeCommException
                                    && retryIfError
                                    && ((EdgeCommException) error).getResponseCode() <= 404) {
                                clearData(true);
                                return initAiPromise(seriesId, contentType, mode, false, isHighlightingEnabled);
                            }
                            return Promise.forError(error);
                        }));
    }

    private Promise<String> initSession(String contentId, String contentType, PlayMode mode,
                                        AuthenticationInfo info, boolean isHighlightingEnabled) {
        ItvEdgeManager session = getEdgeManager();
        return session.getNetwork().makePromise(() -> {
            SessionDataManager sessionDataManager = getSession().getSessionData();
            String accountId = sessionDataManager.getAccountId();
            String deviceId = sessionDataManager.getDeviceId();
            // These fields are assigned before any request runs, so they hold the new content even
            // if a later request in this block throws.
            mCurrentContentId = contentId;
            mContentType = contentType;
            mMode = mode;
            // An existing session is reused until clearData resets it. Otherwise the first session
            // the server lists is taken, or a new one is created when the list is empty.
            if (mCurrentSession == null) {
                JSONArray sessions = session.aiChatGetSession(mServerUrl, info.getAiToken(),
                        accountId, deviceId).getJSONArray("sessions");
                if (sessions.length() == 0) {
                    mCurrentSession = session.aiChatCreateSession(mServerUrl, info.getAiToken(),
                            contentId, contentType, accountId, deviceId).optString("sessionId");
                } else {
                    mCurrentSession = sessions.getString(0);
                }
            }
            JSONObject changeItemResp = session.aiChangeContent(mServerUrl, info.getAiToken(),
                    mCurrentSession, contentId, contentType);
            JSONArray changeItems = changeItemResp.optJSONArray("items");
            // Only the first returned item becomes the content-change message. When "items" is
            // absent, the previous message is kept.
            if (changeItems != null) {
                AiItem changeItem = new AiItem(changeItems.optJSONObject(0));
                mContentChangeItem = new ChatItem(ChatItem.ChatMessageOrigin.AI,
                        new TextChatMessage(false, changeItem.getFieldUrl(),
                                TextChatMessage.TextMessageType.MESSAGE, new ArrayList<>()),
                        mCurrentContentId, true);
            }
            mCurrentPrompts = toPromptsList(changeItemResp.optJSONArray("prompts"), isHighlightingEnabled);
            // The onboarding message is fetched once and kept until clearData, which causes it to
            // be fetched again on the next initialization.
            if (mOnboardingItem == null) {
                JSONObject onboardingItemResp = session.aiChatOnboarding(mServerUrl, info.getAiToken(), mCurrentSession,
                        sessionDataManager.getCurrentAccount().getName());
                mOnboardingItem = new ChatItem(ChatItem.ChatMessageOrigin.AI,
                        new TextChatMessage(false, onboardingItemResp.optString("response"),
                                TextChatMessage.TextMessageType.MESSAGE, new ArrayList<>()),
                        mCurrentContentId, true);
            }
            return Promise.forValue(mCurrentContentId);
        });
    }

    public Promise<List<ChatItem>> selectItem(Prompt prompt, boolean retryIfError, boolean isHighlightingEnabled) {
        return getAuthenticationInfoPromise().alsoPromise(authenticationInfo -> {
            Promise<List<ChatItem>> chatItem = getNextChatItem(prompt, authenticationInfo, isHighlightingEnabled);
            if (mCurrentSession == null) {
                // With no session, the chat request is replaced by a chain that first calls
                // initSession with the content id, type and mode stored by the last
                // initialization.
                chatItem = initSession(mCurrentContentId, mContentType, mMode, authenticationInfo, isHighlightingEnabled)
                        .alsoPromise(s -> getNextChatItem(prompt, authenticationInfo, isHighlightingEnabled));
            }
            return chatItem
                    .catch_(error -> {
                        if (error instanceof EdgeCommException
                                && retryIfError
                                && ((EdgeCommException) error).getResponseCode() <= 404) {
                            clearData(true);
                            return selectItem(prompt, false, isHighlightingEnabled);
                        }
                        return Promise.forError(error);
                    });
        });
    }

    public Promise<List<ChatItem>> getNextChatItem(Prompt prompt,
                                                   AuthenticationInfo info, boolean isHighlightingEnabled) {
        ItvEdgeManager session = getEdgeManager();
        return session.getNetwork().makePromise(() -> {
            JSONObject response = null;
            // NEW_SESSION makes no chat request. It reloads the prompts using the sport token and
            // resets the conversation to a single message whose text is the prompt's URI. That
            // message is not tagged with the prompt.
            if (prompt.getType().equals(Prompt.PromptType.NEW_SESSION)) {
                mCurrentPrompts = toPromptsList(
                        session.aiChatGetPromptsList(mServerUrl, info.getSportToken(),
                                mCurrentContentId, mContentType)
                                .getJSONArray("prompts"), isHighlightingEnabled);
                mCurrentItems.clear();
                mCurrentItems.add(new ChatItem(ChatItem.ChatMessageOrigin.AI,
                        new TextChatMessage(false, prompt.getUri(),
                                TextChatMessage.TextMessageType.MESSAGE, new ArrayList<>()),
                        mCurrentContentId, true));
                return Promise.forValue(mCurrentItems);
            } else if (prompt.getType().equals(Prompt.PromptType.API)) {
                response = session.aiChatGetSportPrompt(mServerUrl, prompt.getUri());
            } else if (prompt.getType().equals(Prompt.PromptType.CHAT)) {
                response = session.aiChatGetChatPrompt(mServerUrl, info.getAiToken(),
                        mCurrentSession, getSession().getSessionData().getCurrentAccount().getName(),
                        prompt.getUri());
            }
            if (response != null) {
                mCurrentPrompts = toPromptsList(response.getJSONArray("prompts"), isHighlightingEnabled);
                List<AiItem> items = toAiItemsList(response.getJSONArray("items"));
                mCurrentItems.clear();
                for (int i = 0; i < items.size(); i++) {
                    AiItem item = items.get(i);
                    // Only the first item of each response gets true as the last ChatItem
                    // argument.
                    boolean onlyHeader = i == 0;
                    if (item.getType().equals(AiItem.AiItemType.TEXT)) {
                        mCurrentItems.add(new ChatItem(ChatItem.ChatMessageOrigin.AI,
                                new TextChatMessage(!item.getAiActionsList().isEmpty(), item.getFieldUrl(),
                                        TextChatMessage.TextMessageType.MESSAGE, item.getAiActionsList()),
                                mCurrentContentId, onlyHeader));
                    } else if (item.getType().equals(AiItem.AiItemType.IMAGE)) {
                        // The IMAGE and SVG field types both become an SVGChatMessage whose
                        // address is the server URL followed by the field URL, for example "S" and
                        // "/a" give "S/a". Items with any other field type are dropped.
                        if (item.getFieldType().equals(AiItem.FieldType.IMAGE)) {
                            mCurrentItems.add(new ChatItem(ChatItem.ChatMessageOrigin.AI,
                                    new SVGChatMessage(!item.getAiActionsList().isEmpty(), mServerUrl + item.getFieldUrl(), -1
                                            , item.getAiActionsList()),
                                    mCurrentContentId, onlyHeader));
                        } else if (item.getFieldType().equals(AiItem.FieldType.SVG)) {
                            mCurrentItems.add(new ChatItem(ChatItem.ChatMessageOrigin.AI,
                                    new SVGChatMessage(!item.getAiActionsList().isEmpty(), mServerUrl + item.getFieldUrl(), -1
                                            , item.getAiActionsList()),
                                    mCurrentContentId, onlyHeader));
                        }
                    }

                }
                // Every item from this response is tagged with the prompt that produced it.
                for (ChatItem item : mCurrentItems) {
                    item.setPrompt(prompt);
                }
                return Promise.forValue(mCurrentItems);
            }
            return null;
        });
    }

    /**
     * The list starts with one input prompt, KEYBOARD when the flag is true and VOICE otherwise,
     * followed by SESSION and then the server's prompts. Entries that fail to parse are skipped,
     * so three server prompts with one malformed entry give four prompts in total.
     */
    private List<Prompt> toPromptsList(JSONArray source, boolean isVoiceInputEnabled) {
        List<Prompt> prompts = new ArrayList<>();
        if (isVoiceInputEnabled) {
            prompts.add(Prompt.KEYBOARD);
        } else {
            prompts.add(Prompt.VOICE);
        }
        prompts.add(Prompt.SESSION);
        for (int i = 0; i < source.length(); i++) {
            try {
                prompts.add(new Prompt(source.getJSONObject(i)));
            } catch (JSONException e) {
            }
        }
        return prompts;
    }

    /**
     * Entries that fail to parse are skipped, so the result can be shorter than the source array.
     */
    private List<AiItem> toAiItemsList(JSONArray source) {
        List<AiItem> items = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            try {
                items.add(new AiItem(source.getJSONObject(i)));
            } catch (JSONException e) {
            }
        }
        return items;
    }

    public List<Prompt> getCurrentPrompts() {
        return mCurrentPrompts;
    }

    public ChatItem getOnboardingItem() {
        return mOnboardingItem;
    }


    public ChatItem getContentChangeItem() {
        return mContentChangeItem;
    }

    @Override
    public void cleanup() {
    }

    public boolean isUpdateNeeded(String contentId, String contentType, PlayMode mode) {
        // This returns true if any of the three values differs. Before the first initialization
        // the stored values are null, so it returns true. The arguments themselves must not be
        // null.
        return !contentId.equals(mCurrentContentId) || !contentType.equals(mContentType) || !mode.equals(mMode);
    }

    /**
     * Clears the session, prompts, items and both cached messages. It keeps the content id, type
     * and mode so selectItem can initialize again, and it leaves lastFailToken unchanged.
     */
    public void clearData(boolean forgetAuthenticatePromise) {
        if (forgetAuthenticatePromise) {
            forgetAuthenticatePromise();
        }
        mCurrentSession = null;
        mCurrentPrompts = null;
        mCurrentItems.clear();
        mContentChangeItem = null;
        isAiManagerInitialized = false;
        mOnboardingItem = null;
        isOnboardingDisplayed = false;
    }

    public boolean isContentTypeSupported(ItvObjectType contentType) {
        // Only single recordings, assets and TV schedule entries are supported; every other type
        // returns false.
        switch (contentType) {
            case SINGLE_RECORDING:
            case ASSET:
            case TV_SCHEDULE:
                return true;
            default:
                return false;
        }
    }

    public String getCurrentContentId() {
        return mCurrentContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean isOnboardingDisplayed() {
        return isOnboardingDisplayed;
    }

    public void setOnboardingDisplayed(boolean onboardingDisplayed) {
        isOnboardingDisplayed = onboardingDisplayed;
    }

    public boolean isAiManagerInitialized() {
        return isAiManagerInitialized;
    }

    public void setAiManagerInitialized(boolean aiManagerInitialized) {
        isAiManagerInitialized = aiManagerInitialized;
    }

    /**
     * When no session result or header map is available, lastFailToken keeps its previous value.
     */
    private void setLastFailToken() {
        if (getEdgeManager().getSessionResult() != null
                && getEdgeManager().getSessionResult().getAuthorizationHeader() != null) {
            lastFailToken = getEdgeManager().getSessionResult().getAuthorizationHeader().get("Authorization");
        }
    }

    /**
     * Returns true only while the Authorization header still matches the one recorded at the 401.
     * Once it differs, including when it is no longer available and reads as null, the record is
     * cleared and false is returned, so that call and later ones report no postponement.
     */
    public boolean isAiInitPostponedForSessionUpdate() {
        if (lastFailToken == null) {
            return false;
        }
        String currentToken = null;
        if (getEdgeManager().getSessionResult() != null
                && getEdgeManager().getSessionResult().getAuthorizationHeader() != null) {
            currentToken = getEdgeManager().getSessionResult().getAuthorizationHeader().get("Authorization");
        }
        if (!lastFailToken.equals(currentToken)) {
            lastFailToken = null;
            return false;
        }
        return true;
    }

    public void resetAiInitPostponedForSessionUpdate() {
        lastFailToken = null;
    }
}
