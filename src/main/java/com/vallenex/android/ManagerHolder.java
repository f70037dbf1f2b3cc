/*
 * Collects one session's managers into final fields once, when the holder is built, so screens
 * read them from here instead of asking the session each time. Most fields are copied from the
 * session's getters. The search manager is created new for each holder. The AI chat manager is
 * created only when the session data reports an AI companion.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.ai.AiChatManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.search.SearchDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.ppv.PpvData;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

/**
 * The managers of one logged-in session, as the screens get them from ItvSession.home(). A manager the
 * customer's services do not include (guide, recordings, PPV) is null.
 */
public class ManagerHolder {
    public final ItvSession itvSession;
    public final ItvSession.LoginData loginData;
    public final SessionDataManager sessionData;
    public final UsersDataManager users;
    public final ItvEdgeManager edge;
    public final ParentalControlManager parental;
    public final EpgDataManager epg;
    public final ConfigurationManager configManager;
    public final RecordingsDataManager_v3 recordings_v3;
    public final PpvData ppvController;
    public final EasController easController;
    public final PRMManager prmManager;
    public final SearchDataManager search;
    public final VodStorefrontManager recommendations;
    /** The AI companion's chat, when the customer has it. */
    public final AiChatManager aiChatManager;

    /**
     * The login data is stored as passed in, not read from the session, so the caller decides
     * which login this holder belongs to.
     */
    public ManagerHolder(ItvSession session, ItvSession.LoginData loginData) {
        this.itvSession = session;
        this.loginData = loginData;
        this.sessionData = session.getSessionData();
        this.users = session.getUsers();
        this.edge = session.getEdgeManager();
        this.parental = session.getParental();
        this.epg = session.getEpg();
        this.configManager = session.getConfigurationsManager();
        this.recordings_v3 = session.getRecordings_v3();
        this.ppvController = session.getPpvController();
        this.easController = session.getEasController();
        this.prmManager = session.getPRM();
        // Built here rather than fetched from the session, so each holder gets its own search
        // manager and no two holders share one.
        this.search = new SearchDataManager(session);
        this.recommendations = session.getVodStorefrontManager();
        // Reads the sessionData and edge fields assigned above, so this line must stay after them.
        // Without an AI companion the field is null, and callers must check for that.
        this.aiChatManager = sessionData.hasAiCompanion() ? new AiChatManager(session, edge) : null;
    }
}
