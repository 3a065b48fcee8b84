/*
 * Runs the chat screen for one personal dialog or one group: it shows the message feed, sends
 * messages and files, and applies live socket events. openChat resets all per-chat state and
 * increments loadGen. It first shows the cached tail from ChatStore, then loadLatest and loadOlder
 * fetch pages on the single io thread and post them back to main, where applyPage merges them into
 * rows. In rows, server messages are sorted by id and the local unsent rows come last. Every send
 * becomes a PendingSends.Item stored before the network call; startSend either uploads it on its
 * own thread or leaves it to PendingSendWorker, and sendDone swaps the pending row for the server
 * row. Listeners and polling are registered in onShown and removed in onPause, and results
 * carrying an older loadGen are dropped so a previous chat never leaks into the current one.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран чата: лента сообщений личного диалога или группы, отправка, ответы, черновики,
 * «новые сообщения», живые события сокета.
 */
public class ChatActivity extends BaseScreen implements WsHub.Listener, VoicePlayback.Host, VoiceEar.Listener {

    /** Сколько сообщений в одной странице ленты. */
    static final int PAGE = 50;

    /**
     * Every background result is posted through this main-looper handler, so rows, the adapter and
     * all views are only touched on the main thread; onDestroy clears its whole queue.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /** Один поток на запросы экрана, ответы постятся на главный. */
    final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        // A single daemon thread runs screen requests one at a time in submission order, so in
        // openChat the header request starts before the tail request, and the thread never keeps
        // the process alive.
        Thread t = new Thread(r, "7ya-chat");
        t.setDaemon(true);
        return t;
    });

    /**
     * Persistent store of unsent items for this user; created in onCreate once the session is
     * known.
     */
    PendingSends pending;
    /**
     * Own user id, compared with senderId everywhere to tell own rows from others' and to skip own
     * typing and read events.
     */
    int me;
    String token;

    // текущий чат
    String kind;
    /**
     * Id of the peer user or of the group, depending on kind; openChat finishes the screen when it
     * is zero or negative.
     */
    int peerId;
    String title;
    String avatar;
    /**
     * Message id to scroll to once it is loaded, 0 when there is no jump; continueJump clears it
     * on success and jumpFailed on failure.
     */
    int scrollTo;
    /**
     * While true the composer is hidden and the banner offers a request to parents; checkKid
     * clears it when the server reports state 1.
     */
    boolean kidAsk;
    String kidLogin;

    // состояние ленты
    final List<ApiClient.MessageDto> rows = new ArrayList<>();
    /**
     * Adapter over rows; it is created once in bindViews and survives chat switches, which only
     * clear rows.
     */
    MsgAdapter adapter;
    /**
     * Incremented by openChat; every async task captures it and its result is ignored when the
     * value has changed, so a late answer for the previous chat is never applied to the new one.
     */
    int loadGen;
    /**
     * loadedOnce becomes true with the first server tail (not the cache) and enables scroll paging
     * and markRead; loadingOlder lets only one older-page request run at a time; resumed is true
     * between onResume and onPause.
     */
    boolean loadedOnce, loadingOlder, hasMoreOlder = true, resumed;
    /**
     * firstFreshId is the oldest unread message of the first server page, drawn with the
     * new-messages band; freshTotal is its count; readSent is the highest id already marked read,
     * so markRead never repeats a mark.
     */
    int firstFreshId, freshTotal, readSent;
    /**
     * Ids counted by the down button and searched by the down and mention jumps; filled from the
     * first page and from live messages that arrive while the user is scrolled up.
     */
    final Set<Integer> freshIds = new HashSet<>();
    /**
     * Reply target for the next send, 0 for none; newItem copies it into the item and queue clears
     * it through setReply(null).
     */
    int replyToId;
    String replyQuote;
    /**
     * Older pages fetched for the current jump; continueJump gives up once this passes 10.
     */
    int jumpPages;
    /**
     * Volatile because loadHeader writes it on the io thread while bindRow, senderName and menus
     * read it on main.
     */
    volatile ApiClient.UserDto peerUser;
    /** Своё имя — для «@» упоминаний наравне с логином. */
    volatile String myFirstName;
    /**
     * Volatile for the same reason as peerUser: loaded on io, read on main; null until the group
     * header arrives.
     */
    volatile ApiClient.GroupDto group;
    /**
     * canWrite comes from the group header (always true for a personal chat); blocked is true when
     * either side has blocked the other.
     */
    boolean canWrite = true, blocked;
    /**
     * typingUntil is a wall-clock time in ms until which the subtitle says someone is typing;
     * typingSentAt is when own typing was last reported, used to throttle to one report per 4 s.
     */
    long typingUntil, typingSentAt;
    /** Докуда собеседник прочитал по событию сокета: страница, запрошенная раньше, не снимает отметку. */
    int peerReadUpTo;
    /**
     * Display name of the group member who is typing; null in personal chats or when the member is
     * not in the loaded group.
     */
    String typingWho;

    // виды
    ListView list;
    EditText input;
    TextView titleView, subView, pinBar, netBar, jumpDown, blockedText, blockedAction, replyText;
    View composer, composerWrap, replyBar, blockedBanner;
    FrameLayout avatarBox;
    /**
     * May be null when NewMessages.setup returns null; paintButtons and the mention listener check
     * for that.
     */
    NewMessages.Buttons jumpButtons;

    /** Ошибки сети показываются плашкой, пока запросы не пойдут снова. */
    final ActionLog.Hook netHook = new ActionLog.Hook() {
        // Both callbacks post to main, so showNetBar always runs on the main thread whatever
        // thread ActionLog calls them from.
        @Override public void onNetOk() { main.post(() -> showNetBar(false)); }
        @Override public void onNetIoErr() { main.post(() -> showNetBar(true)); }
    };
    /**
     * Repaints the subtitle; it is registered with Presence while resumed and also posted 6100 ms
     * after a typing event, so the typing label goes away just after its 6000 ms window.
     */
    final Runnable presence = () -> paintSub();
    /**
     * Installed as PendingSendWorker.onChanged while resumed, so a message sent by the worker is
     * reloaded from the server and replaces its pending row.
     */
    final Runnable pendingChanged = () -> loadLatest();
    /**
     * Kept as a field so pollTyping and onPause can remove exactly this instance from the handler
     * queue.
     */
    final Runnable typingPoll = new Runnable() {
        @Override public void run() { pollTyping(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session BaseScreen has already started the login screen and finished this one,
        // so nothing else may be set up.
        if (!requireSession()) return;
        me = session.getUserId();
        token = session.getToken();
        pending = new PendingSends(this);
        // The layout must exist before bindViews; openChat needs the adapter and the input field,
        // so the order here must not change.
        setContentView(R.layout.activity_chat);
        // Activity result launchers have to be registered before the activity reaches STARTED,
        // which is why this happens in onCreate and not on first use.
        registerPickers();
        MediaAuth.init(this);
        MediaCache.init(this);
        ImageLoader.get().initDisk(getCacheDir());
        // Created before bindViews and openChat, because stopVoice, which openChat calls, uses
        // voiceEar.
        voiceEar = new VoiceEar(this, this);
        bindViews();
        // The message list's parent is cast to FrameLayout, so the layout must keep chat_messages
        // directly inside a FrameLayout.
        chatBg = new ChatBg(this, api, bgHost, (FrameLayout) list.getParent());
        openChat(getIntent());
        chatBg.load();
        // The own first name is fetched once for mention matching; until it arrives myNames holds
        // only the login, and a failure leaves it null.
        io.execute(() -> {
            try { myFirstName = api.getMe(token).firstName; } catch (Exception ignored) { }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent, so later reads of extras see this one.
        setIntent(intent);
        // Тот же чат (например, возврат из уведомления записи) — только общий текст.
        if (intent.getIntExtra("id", 0) == peerId
                && kindOf(intent.getStringExtra("kind")).equals(kind)) {
            // Same kind and peer: rows, scroll position and state are kept; only shared text is
            // taken.
            takeShare(intent);
            return;
        }
        // leaveChat must run before openChat, because it reads rows, kind and peerId of the chat
        // being left, and openChat overwrites them.
        leaveChat();
        openChat(intent);
        // When the activity is still resumed, onShown is run again so OpenChat and the listeners
        // switch to the new kind and peer.
        chatBg.onChatChanged();
        if (resumed) onShown();
    }

    /**
     * Anything other than "group", including null, becomes "user".
     */
    static String kindOf(String k) { return "group".equals(k) ? "group" : "user"; }

    boolean isGroup() { return "group".equals(kind); }

    // ─── Виды ───────────────────────────────────────────────────────────

    void bindViews() {
        Toolbar tb = findViewById(R.id.chat_toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is drawn in the custom header views, so the toolbar's own title is turned
            // off.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ThemeChrome.styleFloatingHeader(tb);
        titleView = findViewById(R.id.chat_header_title);
        subView = findViewById(R.id.chat_header_sub);
        avatarBox = findViewById(R.id.chat_header_avatar);
        titleView.setTextColor(AppTheme.text(this));
        subView.setTextColor(AppTheme.muted(this));
        // The whole header is clickable; onHeaderTap acts only in personal chats once peerUser is
        // loaded.
        findViewById(R.id.chat_header).setOnClickListener(v -> onHeaderTap());
        pinBar = findViewById(R.id.chat_pin_bar);
        pinBar.setBackground(ThemeChrome.card(this, 14f));
        pinBar.setTextColor(AppTheme.text(this));
        netBar = findViewById(R.id.chat_net_bar);
        netBar.setBackgroundColor(AppTheme.danger(this));
        netBar.setTextColor(0xFFFFFFFF);
        blockedBanner = findViewById(R.id.chat_blocked_banner);
        blockedBanner.setBackground(ThemeChrome.card(this, 16f));
        blockedText = findViewById(R.id.chat_blocked_text);
        blockedText.setTextColor(AppTheme.text(this));
        blockedAction = findViewById(R.id.chat_blocked_unblock);
        blockedAction.setTextColor(AppTheme.accent(this));

        list = findViewById(R.id.chat_messages);
        adapter = new MsgAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) { }
            // Called on every scroll and on layout; onListScrolled ignores it until the first
            // server page has arrived.
            @Override public void onScroll(AbsListView v, int first, int visible, int total) {
                onListScrolled(first);
            }
        });
        jumpDown = findViewById(R.id.chat_jump_down);
        jumpButtons = NewMessages.setup(jumpDown);
        jumpDown.setOnClickListener(v -> onJumpDown());
        // The mention button gets a listener only when NewMessages.setup produced buttons.
        if (jumpButtons != null) jumpButtons.at.setOnClickListener(v -> onJumpMention());

        composerWrap = findViewById(R.id.chat_composer_wrap);
        composer = findViewById(R.id.chat_composer);
        ThemeChrome.styleComposerPill(composer, ThemeChrome.isLightResolved(this));
        input = findViewById(R.id.chat_input);
        input.setTextColor(AppTheme.text(this));
        input.setHintTextColor(AppTheme.muted(this));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every change, including setText from a draft or shared text, goes through
            // onInputChanged, which saves the draft and decides whether it counts as typing.
            @Override public void afterTextChanged(Editable s) { onInputChanged(s.toString()); }
        });
        TextView send = findViewById(R.id.chat_send);
        send.setTextColor(AppTheme.accent(this));
        send.setOnClickListener(v -> onSendText());
        replyBar = findViewById(R.id.chat_reply_bar);
        replyText = findViewById(R.id.chat_reply_text);
        replyText.setTextColor(AppTheme.muted(this));
        findViewById(R.id.chat_reply_close).setOnClickListener(v -> setReply(null));
        findViewById(R.id.chat_attach).setOnClickListener(v -> onAttach());
        findViewById(R.id.chat_mic).setOnClickListener(v -> onMic());
        findViewById(R.id.chat_circle).setOnClickListener(v -> onCircle());
        // Cancel discards the voice recording; stopRecording(false) deletes the file.
        findViewById(R.id.chat_rec_cancel).setOnClickListener(v -> stopRecording(false));
        View simplePhoto = findViewById(R.id.chat_simple_photo);
        View simpleVoice = findViewById(R.id.chat_simple_voice);
        simplePhoto.setBackground(ThemeChrome.simpleRoundButton(this));
        simpleVoice.setBackground(ThemeChrome.simpleRoundButton(this));
        // Simple mode's photo button opens the image picker directly, skipping the attach menu.
        simplePhoto.setOnClickListener(v -> pickPhotos.launch("image/*"));
        simpleVoice.setOnClickListener(v -> onMic());
        ((TextView) findViewById(R.id.chat_simple_voice_label)).setText(R.string.simple_voice_label);
    }

    // ─── Открыть чат ────────────────────────────────────────────────────

    void openChat(Intent in) {
        // Extras are read first; a missing or unknown kind means a personal chat.
        kind = kindOf(in.getStringExtra("kind"));
        peerId = in.getIntExtra("id", 0);
        title = in.getStringExtra("title");
        avatar = in.getStringExtra("avatar");
        scrollTo = in.getIntExtra("scroll_to_message", 0);
        kidAsk = in.getBooleanExtra("kid_ask", false);
        kidLogin = in.getStringExtra("kid_login");
        // An invalid peer closes the screen before any state is reset, so loadGen is not
        // incremented in that case.
        if (peerId <= 0) { finish(); return; }
        // Сброс состояния прошлого чата.
        loadGen++;
        rows.clear();
        adapter.notifyDataSetChanged();
        loadedOnce = false;
        loadingOlder = false;
        hasMoreOlder = true;
        // New-message band, read mark, and jump counter all start from zero for the new chat.
        firstFreshId = freshTotal = readSent = jumpPages = 0;
        freshIds.clear();
        peerUser = null;
        group = null;
        canWrite = true;
        blocked = false;
        typingUntil = 0;
        peerReadUpTo = 0;
        // Clears any reply picked in the previous chat.
        setReply(null);
        pinBar.setVisibility(View.GONE);
        stopVoice();
        // -1 never equals QuickReplies.version, so maybeChips rebuilds the chips for the new chat.
        chipsVersion = -1;

        // The favourites group always shows the fixed saved-messages name; onHeaderLoaded keeps it
        // too.
        if (FavSlot.isFavGroup(this, kind, peerId)) title = ChatActions.SAVED_NAME;
        // Fallback title when the intent has none: "Группа" for groups, "Чат" otherwise.
        if (title == null || title.isEmpty()) title = isGroup() ? "Группа" : "Чат";
        paintHeader();
        // The stored draft is restored; shared text applied just after by takeShare replaces it.
        input.setText(Drafts.get(this, me, kind, peerId));
        // Cursor at the end of the restored text.
        input.setSelection(input.getText().length());
        takeShare(in);
        paintComposer();
        if (!isGroup()) {
            // Personal chats apply the cached block list at once, so the composer is hidden before
            // loadHeader brings fresh blocks.
            applyBlocks(ChatActions.cachedBlocks(this));
        }
        // The cached tail is shown before loadLatest, so the feed appears immediately; the first
        // server page then replaces those rows.
        showCachedTail();
        loadHeader();
        loadLatest();
        // For a kid request the banner appears at once and checkKid fetches the current state.
        if (kidAsk) checkKid();
        // When quick replies are refreshed, maybeChips runs again to show or hide the chips.
        QuickReplies.refresh(this, this::maybeChips, null);
        paintMediaButtons();
        // The flags callback is posted to main because paintMediaButtons changes views.
        MediaFlags.refresh(this, () -> main.post(this::paintMediaButtons));
        ArrayList<Uri> uris = in.getParcelableArrayListExtra("share_uris");
        if (uris != null && !uris.isEmpty()) {
            // Removed from the intent before sending, so a later reopen or recreation with the
            // same intent does not send the files again.
            in.removeExtra("share_uris");
            sendUris(uris);
        }
    }

    /**
     * Shared text is consumed once: the extra is removed so the same text is not inserted again,
     * for example on a later onNewIntent to the same chat.
     */
    void takeShare(Intent in) {
        String t = in.getStringExtra("share_text");
        if (t != null && !t.isEmpty()) {
            input.setText(t);
            input.setSelection(t.length());
            in.removeExtra("share_text");
        }
    }

    /**
     * Cache key such as "tail_group_42"; loadLatest builds the same key inline from its captured
     * kind and peer, so the two must stay identical.
     */
    String tailKey() { return "tail_" + kind + "_" + peerId; }

    /** Последний хвост из ChatStore — сразу, до ответа сервера. */
    void showCachedTail() {
        // No cached tail yet: the feed stays empty until the server answers.
        String raw = ChatStore.readExtra(this, me, tailKey());
        if (raw == null) return;
        try {
            // A cache entry that does not parse is skipped silently; the server page arrives
            // anyway.
            List<ApiClient.MessageDto> l = api.parseMessagesJson(raw);
            // -2: из кэша, граница «новых» придёт с сервером.
            new ChatPageLoaded(this, loadGen, false, l, -2, l.size() >= PAGE).run();
        } catch (Exception ignored) { }
    }

    // ─── Загрузка ───────────────────────────────────────────────────────

    /** Хвост ленты с сервера; X-Last-Read-Id (или ReadMarks) даёт границу «новых». */
    void loadLatest() {
        // Generation, kind and peer are captured on main before the background call, so a chat
        // switch during the request cannot mix values.
        final int gen = loadGen;
        final String k = kind;
        final int peer = peerId;
        io.execute(() -> {
            try {
                // The raw JSON is kept so the exact server answer can be cached as the new tail.
                String raw = api.getChatTailJson(token, k, peer, PAGE);
                // Read right after the request on the same io thread; a negative result falls back
                // to the locally stored read mark for this chat.
                int lastRead = NewMessages.parseRead(ApiClient.LAST_READ_ID.get());
                if (lastRead < 0) {
                    ReadMarks rm = new ReadMarks(this);
                    lastRead = "group".equals(k) ? rm.getGroup(me, peer) : rm.getUser(me, peer);
                }
                List<ApiClient.MessageDto> l = api.parseMessagesJson(raw);
                // The application context is used because this runs on the io thread and the
                // activity may be finishing.
                ChatStore.writeExtra(getApplicationContext(), me, "tail_" + k + "_" + peer, raw);
                // hasMore is guessed from a full page: 50 rows means older messages may exist, 49
                // or fewer means the start was reached.
                main.post(new ChatPageLoaded(this, gen, false, l, lastRead, l.size() >= PAGE));
            } catch (Exception e) {
                // On failure only a tap event is logged; the feed keeps showing the cached tail.
                ActionLog.tap("chat_load_fail");
            }
        });
    }

    /** Страница постарше — при прокрутке к началу или при переходе к старому сообщению. */
    void loadOlder() {
        // Rows keep server messages sorted by id with pending rows last, so the first positive id
        // is the oldest loaded message and becomes the cursor.
        int before = 0;
        for (ApiClient.MessageDto m : rows) if (m.id > 0) { before = m.id; break; }
        // Nothing to do while a request is running, when the start was reached, or before any
        // server row exists.
        if (loadingOlder || !hasMoreOlder || before <= 0) return;
        loadingOlder = true;
        final int gen = loadGen, b = before, peer = peerId;
        final boolean grp = isGroup();
        io.execute(() -> {
            List<ApiClient.MessageDto> l = null;
            try {
                // Up to PAGE messages older than id b, from the group or the personal endpoint.
                l = grp ? api.getGroupMessages(token, peer, PAGE, b) : api.getMessages(token, peer, PAGE, b);
            } catch (Exception ignored) { }
            final List<ApiClient.MessageDto> got = l;
            if (got == null) {
                // A failed older page resets the flag; if a jump was waiting for it, the user is
                // told the jump failed.
                main.post(() -> { loadingOlder = false; if (scrollTo > 0) jumpFailed(R.string.msg_jump_failed); });
                return;
            }
            // lastRead -1: older pages never change the new-messages band.
            main.post(new ChatPageLoaded(this, gen, true, got, -1, got.size() >= PAGE));
        });
    }

    /** применить загруженную страницу. */
    static void onPageLoaded(ChatActivity a, int gen, boolean older, List<ApiClient.MessageDto> list, int lastRead, boolean hasMore) {
        // Static entry whose argument order matches ChatPageLoaded's constructor; it only forwards
        // to applyPage.
        a.applyPage(gen, older, list, lastRead, hasMore);
    }

    void applyPage(int gen, boolean older, List<ApiClient.MessageDto> page, int lastRead, boolean hasMore) {
        if (gen != loadGen || isFinishing()) return; // ответ для прошлого чата
        // Sorted ascending so page.get(0) is the oldest message of the page.
        sortById(page);
        if (older) {
            loadingOlder = false;
            hasMoreOlder = hasMore;
            List<ApiClient.MessageDto> add = new ArrayList<>();
            // Rows already present, for example ones that came by socket, are not added twice.
            for (ApiClient.MessageDto m : page) if (indexOfId(m.id) < 0) add.add(m);
            // The first visible position and its top offset are saved so the same message stays
            // under the finger after rows are inserted above it.
            int first = list.getFirstVisiblePosition();
            View v0 = list.getChildAt(0);
            int top = v0 == null ? 0 : v0.getTop();
            rows.addAll(0, add);
            adapter.notifyDataSetChanged();
            // Example: first 0, top -12, 50 rows added gives setSelectionFromTop(50, -12), which
            // shows the same message at the same spot.
            list.setSelectionFromTop(first + add.size(), top);
            // A pending jump continues with the newly loaded rows.
            if (scrollTo > 0) continueJump();
            return;
        }
        // Хвост: сохранённые более старые страницы + новая страница + свои неотправленные.
        int minId = page.isEmpty() ? Integer.MAX_VALUE : page.get(0).id;
        List<ApiClient.MessageDto> next = new ArrayList<>();
        // Older rows are kept only after the first load, so cached-tail rows are replaced
        // wholesale by the first server page. Example: rows 1..150, new page 101..160, result
        // 1..100 then 101..160.
        if (loadedOnce) for (ApiClient.MessageDto m : rows) if (m.id > 0 && m.id < minId) next.add(m);
        next.addAll(page);
        // A read event that came before this page was requested still marks own messages as seen
        // here.
        for (ApiClient.MessageDto m : next) if (m.senderId == me && m.id > 0 && m.id <= peerReadUpTo) m.seen = 1;
        // Unsent rows are always appended after the server rows.
        next.addAll(pendingRows());
        // Measured before rows change, since after the swap the last visible position refers to
        // different rows.
        boolean wasBottom = atBottom();
        // Only the first server page counts as first; the cached tail passes -2 and does not set
        // loadedOnce.
        boolean first = !loadedOnce && lastRead != -2;
        // Later tails update hasMoreOlder only when they are short, so a full tail does not undo a
        // false value learned from older pages.
        if (!loadedOnce || !hasMore) hasMoreOlder = hasMore;
        rows.clear();
        rows.addAll(next);
        adapter.notifyDataSetChanged();
        if (first) {
            loadedOnce = true;
            // Fresh rows are computed from the server page only, against the last read id.
            List<ApiClient.MessageDto> fresh = NewMessages.fresh(page, lastRead, me);
            freshIds.clear();
            for (ApiClient.MessageDto m : fresh) freshIds.add(m.id);
            freshTotal = fresh.size();
            firstFreshId = fresh.isEmpty() ? 0 : fresh.get(0).id;
            // Order of preference after the first load: a pending jump, then the first unread
            // message, then the bottom.
            if (scrollTo > 0) continueJump();
            else if (firstFreshId > 0) list.setSelection(indexOfId(firstFreshId));
            else scrollToBottom();
        } else if (wasBottom || rows.size() == page.size()) {
            // Later tails scroll down only if the user was at the bottom, or if rows hold nothing
            // but this page (no older pages and no pending rows).
            scrollToBottom();
        }
        maybeChips();
        // Posted so the list has laid out the new rows before the buttons read the visible range.
        main.post(this::paintButtons);
    }

    static void sortById(List<ApiClient.MessageDto> l) {
        // Sorts ascending by id in place; rows with equal ids keep their order.
        java.util.Collections.sort(l, (x, y) -> Integer.compare(x.id, y.id));
    }

    /** Строки неотправленных сообщений этого чата. */
    List<ApiClient.MessageDto> pendingRows() {
        // Builds display rows for this chat's unsent items in the store's order.
        List<ApiClient.MessageDto> out = new ArrayList<>();
        boolean online = PendingSendWorker.isOnline(this);
        for (PendingSends.Item it : pending.list(me, kind, peerId)) {
            ApiClient.MessageDto m = rowFor(it, null);
            // A row shows as waiting (failed) when offline, or when it has a creation time and the
            // worker says it is not eligible to send at this moment.
            m.failed = !online || it.createdAt > 0 && !PendingSendWorker.eligible(it, System.currentTimeMillis());
            out.add(m);
        }
        return out;
    }

    /**
     * The id keeps its default, so indexOfId never finds it; pendingId marks it as unsent and ties
     * it to the stored item.
     */
    ApiClient.MessageDto rowFor(PendingSends.Item it, String quote) {
        ApiClient.MessageDto m = new ApiClient.MessageDto();
        m.senderId = me;
        if (isGroup()) m.groupId = peerId; else m.receiverId = peerId;
        m.content = it.text;
        m.fileName = it.fileName;
        m.localPath = it.filePath;
        // Creation time is written in the same UTC form as server times, so timeOf and
        // parseServerTime read it like any other row.
        m.timestamp = utcNow(it.createdAt);
        m.pendingId = it.id;
        m.pendingStop = it.stop != 0;
        m.pendingNote = it.stopNote;
        if (it.replyToId > 0) {
            m.replyToId = it.replyToId;
            // The quote is only known for sends made in this session; rows rebuilt from the store
            // pass null.
            m.replyContent = quote;
        }
        m.mediaGroup = it.mediaGroup;
        // A media index is only kept for album members.
        m.mediaIndex = it.mediaGroup != null ? it.mediaIndex : null;
        return m;
    }

    static String utcNow(long ms) {
        // Writes a form such as yyyy-MM-ddTHH:mm:ss.SSSZ in UTC, which the TS pattern below reads
        // back.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Zero or a negative time means the current time.
        return f.format(new Date(ms > 0 ? ms : System.currentTimeMillis()));
    }

    int indexOfId(int id) {
        // Ids of 0 or less, as in pending rows, never match; otherwise a linear scan returns the
        // first row with that id.
        if (id <= 0) return -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).id == id) return i;
        return -1;
    }

    int indexOfPending(String pid) {
        // Linear scan by pendingId; pid must not be null because equals is called on it.
        for (int i = 0; i < rows.size(); i++) if (pid.equals(rows.get(i).pendingId)) return i;
        return -1;
    }

    // ─── Шапка ──────────────────────────────────────────────────────────

    void paintHeader() {
        titleView.setText(title);
        avatarBox.removeAllViews();
        // A 38 dp avatar; groups pass 0 as the user id, personal chats the peer id.
        avatarBox.addView(Ui.avatar(this, title, avatar, isGroup(), 38, isGroup() ? 0 : peerId));
        paintSub();
    }

    void paintSub() {
        if (isFinishing()) return;
        String s;
        // Typing wins over everything else while the wall clock is before typingUntil.
        if (System.currentTimeMillis() < typingUntil) {
            s = isGroup() && typingWho != null ? typingWho + " печатает…" : "печатает…";
        } else if (isGroup()) {
            ApiClient.GroupDto g = group;
            // Member count for groups; empty when the group is not loaded yet or is the favourites
            // group.
            s = g == null || FavSlot.isFavGroup(this, kind, peerId) ? "" : members(g.members.size());
        } else {
            ApiClient.UserDto u = peerUser;
            // A loaded user gives its own subtitle; before that, only the presence cache is used.
            s = u != null ? Ui.userSubtitle(u) : (Presence.isOnline(peerId) ? "в сети" : "");
        }
        subView.setText(s);
        // An empty subtitle is hidden so the title centres in the header.
        subView.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static String members(int n) {
        // Russian plural rule: 1, 21 give "участник"; 2, 3, 22 give "участника"; 5, 11, 12, 13, 14
        // give "участников" because 11–14 are excluded by the m100 checks.
        int m10 = n % 10, m100 = n % 100;
        String w = m10 == 1 && m100 != 11 ? "участник"
                : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? "участника" : "участников";
        return n + " " + w;
    }

    /** Данные шапки: группа (название, закреп, права) или собеседник. */
    void loadHeader() {
        // Generation and peer are captured so the posted result can be dropped after a chat
        // switch.
        final int gen = loadGen, peer = peerId;
        final boolean grp = isGroup();
        io.execute(() -> {
            try {
                if (grp) {
                    ApiClient.GroupDto g = api.getGroup(token, peer);
                    // Stored before posting, so onHeaderLoaded can read the group's avatar and
                    // menus can read its rights.
                    group = g;
                    main.post(new ChatHeaderLoaded(this, g.name, g.pinnedText,
                            g.pinnedId, g.members.size(), g.canWrite, g.createdBy, gen, g.iAmAdmin));
                } else {
                    ApiClient.UserDto u = api.getUser(token, peer);
                    peerUser = u;
                    // A personal chat passes a fixed count of 2, canWrite true and no owner, since
                    // only groups have these.
                    main.post(new ChatHeaderLoaded(this, u.displayName(), null,
                            0, 2, true, 0, gen, false));
                    // Blocks are fetched only after the user header succeeds and are applied only
                    // if the chat has not changed.
                    ChatActions.Blocks b = ChatActions.fetchBlocks(this, api, token);
                    main.post(() -> { if (gen == loadGen) applyBlocks(b); });
                }
            } catch (Exception ignored) { }
        });
    }

    /** пришли данные шапки. */
    static void onHeaderLoaded(ChatActivity a, String title, String pinnedText, int pinnedId,
                                int members, boolean canWrite, int ownerId, int gen, boolean admin) {
        // Result for a previous chat or a closing screen is ignored.
        if (gen != a.loadGen || a.isFinishing()) return;
        // The server title replaces the intent title unless it is empty or this is the favourites
        // group.
        if (title != null && !title.isEmpty() && !FavSlot.isFavGroup(a, a.kind, a.peerId)) a.title = title;
        String av = a.isGroup() ? (a.group != null ? a.group.avatarUrl : null) : (a.peerUser != null ? a.peerUser.avatarUrl : null);
        // The avatar is only replaced when the server gave one.
        if (av != null) a.avatar = av;
        a.paintHeader();
        // A positive pinned id shows the pin bar; tapping it jumps to the pinned message, loading
        // older pages if needed.
        if (pinnedId > 0) {
            a.pinBar.setText("📌 " + (pinnedText == null ? "Сообщение" : pinnedText));
            a.pinBar.setVisibility(View.VISIBLE);
            a.pinBar.setOnClickListener(v -> a.jumpTo(pinnedId));
        } else {
            a.pinBar.setVisibility(View.GONE);
        }
        // Group write rights decide composer visibility together with blocks and the kid request.
        a.canWrite = canWrite;
        a.paintComposer();
    }

    void onHeaderTap() {
        ApiClient.UserDto u = peerUser;
        // Opens a profile only in personal chats and only after peerUser is loaded.
        if (!isGroup() && u != null) Ui.showUserProfile(this, u, null);
    }

    // ─── Закрытая переписка: блокировки, права группы, детский аккаунт ──────

    void applyBlocks(ChatActions.Blocks b) {
        // Blocked if either side blocked; the banner text depends on which side did it.
        blocked = b.either(peerId);
        if (b.mine.contains(peerId)) {
            showBanner("Вы заблокировали этого пользователя.", "Разблокировать",
                    v -> ChatActions.toggleBlock(this, peerId, true, now -> applyBlocks(ChatActions.cachedBlocks(this))));
        } else if (b.byThem.contains(peerId)) {
            showBanner("Пользователь ограничил переписку с вами.", null, null);
        }
        paintComposer();
    }

    void showBanner(String text, String action, View.OnClickListener l) {
        // A null action hides the button; a null listener also disables it, so an old listener
        // cannot fire.
        blockedText.setText(text);
        blockedAction.setText(action);
        blockedAction.setVisibility(action == null ? View.GONE : View.VISIBLE);
        blockedAction.setEnabled(l != null);
        blockedAction.setOnClickListener(l);
    }

    /** Поле ввода — только когда писать можно; иначе плашка с причиной. */
    void paintComposer() {
        // The composer is closed when any of the three reasons holds, and the banner is shown
        // instead.
        boolean closed = blocked || !canWrite || kidAsk;
        composerWrap.setVisibility(closed ? View.GONE : View.VISIBLE);
        // The admin-only text is set only when write rights are the sole reason; for blocks or kid
        // requests the banner text was already set by applyBlocks or checkKid.
        if (!blocked && !kidAsk && !canWrite) {
            showBanner("Писать в эту группу могут только администраторы.", null, null);
        }
        blockedBanner.setVisibility(closed ? View.VISIBLE : View.GONE);
    }

    /** Ребёнок или взрослый пишет тому, с кем переписка закрыта: просьба к родителям. */
    void checkKid() {
        // The ask banner shows at once; the server state then replaces it or opens the composer.
        showBanner(KidMode.closedText(this, title, null), KidMode.ASK_BUTTON, v -> askKid());
        paintComposer();
        final int gen = loadGen, peer = peerId;
        io.execute(() -> {
            // A state of 1 opens the composer; otherwise the ask status is fetched to choose the
            // banner.
            int st = KidMode.messageState(token, peer);
            String ask = st == 1 ? null : KidMode.askStatus(token, peer);
            main.post(() -> {
                if (gen != loadGen) return;
                if (st == 1) { kidAsk = false; paintComposer(); return; }
                // A request already "pending" or "declined" shows the sent label with no button
                // action, so it is not asked twice.
                boolean sent = "pending".equals(ask) || "declined".equals(ask);
                showBanner(KidMode.closedText(this, title, ask),
                        sent ? KidMode.ASK_SENT_BUTTON : KidMode.ASK_BUTTON, sent ? null : v -> askKid());
            });
        });
    }

    void askKid() {
        // Disabled while the request runs so a second tap cannot send it twice; a failure enables
        // it again.
        blockedAction.setEnabled(false);
        final int peer = peerId;
        final String login = kidLogin;
        io.execute(() -> {
            boolean ok;
            try { KidMode.backend().ask(token, peer, login, ""); ok = true; } catch (Exception e) { ok = false; }
            final boolean done = ok;
            main.post(() -> {
                if (done) showBanner(KidMode.ASK_PENDING, KidMode.ASK_SENT_BUTTON, null);
                else { blockedAction.setEnabled(true); Toast.makeText(this, "Не удалось отправить запрос", Toast.LENGTH_SHORT).show(); }
            });
        });
    }

    // ─── Ввод: черновик, «печатает», ответ ─────────────────────────────

    void onInputChanged(String s) {
        // The draft is saved on every change, empty text included, so a cleared field also clears
        // the stored draft.
        Drafts.set(this, me, kind, peerId, s);
        long now = System.currentTimeMillis();
        // Черновик или общий текст, вставленные при открытии, — не набор.
        if (s.trim().isEmpty() || now - typingSentAt < 4000 || !resumed) return;
        // Example: a report at t = 0 ms means the next one can go out no earlier than t = 4000 ms,
        // however fast the user types.
        typingSentAt = now;
        final boolean grp = isGroup();
        final int peer = peerId;
        io.execute(() -> {
            try { api.postTyping(token, grp, peer, "typing"); } catch (Exception ignored) { }
        });
    }

    void setReply(ApiClient.MessageDto m) {
        // A null message clears both the target and the quote and hides the bar.
        replyToId = m == null ? 0 : m.id;
        // The quote is taken now, so it still shows in the pending row after setReply(null) in
        // queue.
        replyQuote = m == null ? null : snippet(m);
        if (m == null) { replyBar.setVisibility(View.GONE); return; }
        replyText.setText("↩ " + senderName(m) + ": " + replyQuote);
        replyBar.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    static String snippet(ApiClient.MessageDto m) {
        // Text wins; otherwise the file name, otherwise a generic word.
        if (m.content != null && !m.content.trim().isEmpty()) return Fmt.strip(m.content);
        return m.fileName != null ? "📎 " + m.fileName : "Сообщение";
    }

    String senderName(ApiClient.MessageDto m) {
        // Lookup order: self, then group members, then the personal peer, then a generic label for
        // groups or the chat title.
        if (m.senderId == me) return "Вы";
        ApiClient.GroupDto g = group;
        if (g != null) for (ApiClient.UserDto u : g.members) if (u.id == m.senderId) return u.displayName();
        ApiClient.UserDto p = peerUser;
        if (p != null && p.id == m.senderId) return p.displayName();
        return isGroup() ? "Участник" : title;
    }

    // ─── Отправка ───────────────────────────────────────────────────────

    void onSendText() {
        // Text is trimmed; blank input sends nothing.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        PendingSends.Item it = newItem();
        it.text = text;
        // Clearing the field also runs onInputChanged with an empty string; the explicit clear
        // then removes the stored draft.
        input.setText("");
        Drafts.clear(this, me, kind, peerId);
        queue(it);
    }

    PendingSends.Item newItem() {
        // The item id is a random UUID; sendNow passes it to the server, and onLiveMessage matches
        // it against client_msg_id to replace the pending row.
        PendingSends.Item it = new PendingSends.Item();
        it.id = UUID.randomUUID().toString();
        it.kind = kind;
        it.peer = peerId;
        it.createdAt = System.currentTimeMillis();
        it.replyToId = replyToId;
        // afterId becomes the highest id shown at this moment; for rows 10, 11, 15 it is 15.
        for (ApiClient.MessageDto m : rows) if (m.id > it.afterId) it.afterId = m.id;
        return it;
    }

    /** Запись ложится в PendingSends до отправки: сбой или выход из чата её не теряют. */
    void queue(PendingSends.Item it) {
        pending.add(me, it);
        // The quote must be read before setReply(null) clears it.
        String quote = replyQuote;
        setReply(null);
        // Posted rather than run, with showRow and scroll true and attempt 0 for a first send.
        main.post(new ChatSendStart(this, PendingSendWorker.isOnline(this), true, it, quote,
                it.replyToId, true, 0));
    }

    /** показать строку отправки и начать отправку. */
    static void onSendStart(ChatActivity a, boolean online, boolean showRow,
                             PendingSends.Item it, String quote, int replyTo,
                             boolean scroll, int attempt) {
        // Static entry whose arguments match ChatSendStart's constructor; it forwards to
        // startSend.
        a.startSend(online, showRow, it, quote, replyTo, scroll, attempt);
    }

    void startSend(boolean online, boolean showRow, PendingSends.Item it, String quote, int replyTo,
                   boolean scroll, int attempt) {
        if (isFinishing()) return;
        // The row is added only if it is not already present, so a retry with showRow false or a
        // repeated start never duplicates it.
        if (showRow && indexOfPending(it.id) < 0) {
            ApiClient.MessageDto row = rowFor(it, quote);
            row.replyToId = replyTo > 0 ? replyTo : null;
            rows.add(row);
            adapter.notifyDataSetChanged();
            if (scroll) scrollToBottom();
        }
        // Looked up again because the row may have been added just above.
        int idx = indexOfPending(it.id);
        // Нет сети: ждём — PendingSendWorker отправит, когда сеть вернётся.
        if (!online) {
            // No network: the row shows as waiting and the worker is scheduled to send later.
            if (idx >= 0) rows.get(idx).failed = true;
            adapter.notifyDataSetChanged();
            PendingSendWorker.later(this);
            return;
        }
        // В очереди чата есть другие записи, хоть и уходящие сейчас: все шлёт PendingSendWorker, по одной и по порядку.
        if (PendingSendWorker.waitingBefore(pending, me, it) || !PendingSendWorker.busy.add(it.id)) {
            PendingSendWorker.kick(this);
            return;
        }
        // The application context is captured so isOnline can run after the activity is gone.
        final Context app = getApplicationContext();
        // A dedicated thread keeps a long upload from blocking the io thread's header, page and
        // search requests.
        new Thread(() -> {
            ApiClient.MessageDto sent = null;
            Throwable err = null;
            int code = 0;
            try {
                sent = sendNow(it);
            } catch (ApiClient.ApiException e) {
                err = e;
                // ApiException carries a server code; any other failure leaves code 0.
                code = e.code;
            } catch (Exception e) {
                err = e;
            }
            String note = err != null ? err.getMessage() : null;
            // The reason names file or text failure; hard comes from the code and authFail is true
            // for 401.
            main.post(new ChatSendDone(this, it, err == null, code, sent, attempt,
                    it.filePath != null ? "file_upload_failed" : "send_failed", note, PendingSendWorker.isHard(code),
                    PendingSendWorker.isOnline(app), err, code == 401, it.filePath != null));
        }, "7ya-send").start();
    }

    ApiClient.MessageDto sendNow(PendingSends.Item it) throws Exception {
        // Exactly one of rid and gid is set, chosen by the item's kind.
        Integer rid = "user".equals(it.kind) ? it.peer : null;
        Integer gid = "group".equals(it.kind) ? it.peer : null;
        Integer reply = it.replyToId > 0 ? it.replyToId : null;
        // Items without a file are sent as text only.
        if (it.filePath == null) return api.sendMessage(token, rid, gid, it.text, reply, it.id);
        // Альбом — только из двух и больше вложений.
        String mg = it.mediaGroup != null && it.mediaCount >= 2 ? it.mediaGroup : null;
        Integer mi = mg != null ? it.mediaIndex : null;
        Integer mc = mg != null ? it.mediaCount : null;
        File f = new File(it.filePath);
        // A separate client carries the progress hook, so progress never reaches requests made
        // through the shared api.
        ApiClient up = new ApiClient();
        final int gen = loadGen;
        up.uploadProgress = pct -> main.post(new ChatUploadProgress(this, pct, gen, it.id,
                it.fileName, it.mediaIndex, it.mediaCount, (int) (f.length() / 1024)));
        // Media "file" is streamed from disk; photos, voice and circles are read fully into memory
        // and sent as bytes.
        if ("file".equals(it.media)) {
            return up.sendFileFromDisk(token, rid, gid, f, it.fileName, it.mime, it.text, reply, it.id, mg, mi, mc);
        }
        byte[] b;
        try (InputStream in = new java.io.FileInputStream(f)) { b = readAll(in); }
        return up.sendFile(token, rid, gid, b, it.fileName, it.mime, it.text, reply, it.id, null, mg, mi, mc);
    }

    /** итог одной отправки. */
    static void onSendDone(ChatActivity a, PendingSends.Item it, boolean ok, int code,
                            ApiClient.MessageDto sent, int attempt, String reason,
                            String note, boolean hard, boolean online, Throwable err,
                            boolean authFail, boolean withFile) {
        // Static entry whose arguments match ChatSendDone's constructor; it forwards to sendDone.
        a.sendDone(it, ok, code, sent, attempt, reason, note, hard, online, err, authFail, withFile);
    }

    void sendDone(PendingSends.Item it, boolean ok, int code, ApiClient.MessageDto sent, int attempt, String reason,
                  String note, boolean hard, boolean online, Throwable err, boolean authFail, boolean withFile) {
        // Only results for the open chat touch rows and show a toast; the stored state is updated
        // either way.
        boolean here = it.kind.equals(kind) && it.peer == peerId && !isFinishing();
        int idx = here ? indexOfPending(it.id) : -1;
        // Upload progress is dropped on success and on failure.
        progress.remove(it.id);
        if (ok) {
            // Отправленный файл остаётся в кэше медиа: строка не качает его заново.
            if (withFile && sent != null && sent.fileUrl != null) {
                File f = new File(it.filePath);
                String abs = FileOpener.absolute(sent.fileUrl);
                // The uploaded file is stored under its absolute server URL, so the row shows it
                // without downloading it.
                MediaCache.put(abs, f);
                String k = mediaKind(sent);
                // Images are also primed under their thumbnail URL, the key bindPicture asks for.
                if ("image".equals(k)) ImageLoader.get().primeFromFile(thumbUrl(abs), true, f);
                // Постер своего видео — из файла, без запроса ?poster=1.
                if ("video".equals(k) || "circle".equals(k)) {
                    Bitmap poster = ThumbnailUtils.createVideoThumbnail(f.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    if (poster != null) MediaCache.putThumb(abs, poster);
                }
            }
            // The item leaves the store only after the server accepted it.
            pending.remove(me, it.kind, it.peer, it.id, true);
            // Запись «в отправке», пока не ушла из очереди; следующие записи чата отправит PendingSendWorker.
            PendingSendWorker.busy.remove(it.id);
            PendingSendWorker.kick(this);
            // The pending row is swapped for the server row or removed; no row is touched when the
            // chat changed.
            if (idx >= 0) {
                // Сокет мог принести это же сообщение раньше ответа.
                if (sent != null && sent.id > 0 && indexOfId(sent.id) < 0) rows.set(idx, sent);
                else rows.remove(idx);
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // A hard failure stops the item with its code and note; it stays in the store until the
        // user retries or discards it.
        if (hard) {
            pending.setStop(me, it.kind, it.peer, it.id, code, note);
            if (idx >= 0) {
                rows.get(idx).pendingStop = true;
                rows.get(idx).pendingNote = note;
            }
        } else {
            // A soft failure marks the row waiting and schedules the worker, except on 401 where
            // retrying cannot help.
            if (idx >= 0) rows.get(idx).failed = true;
            if (!authFail) PendingSendWorker.later(this);
        }
        // The claim is released so a later retry by the worker or the user can take the item
        // again.
        PendingSendWorker.busy.remove(it.id);
        if (idx >= 0) adapter.notifyDataSetChanged();
        BugReports.remember(reason);
        // attempt above 0 marks a retry, which changes the toast text.
        if (here) Toast.makeText(this, BugReports.toastForFail(attempt > 0, online, err), Toast.LENGTH_SHORT).show();
    }

    /** Тап по неотправленной строке: повторить или убрать. */
    void onPendingTap(ApiClient.MessageDto m) {
        PendingSends.Item it = null;
        // The item may already be gone from the store, in which case the tap does nothing.
        for (PendingSends.Item x : pending.list(me, kind, peerId)) if (x.id.equals(m.pendingId)) it = x;
        if (it == null) return;
        final PendingSends.Item item = it;
        String[] acts = { getString(R.string.pending_retry), getString(R.string.pending_discard) };
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle(m.pendingNote != null ? m.pendingNote : getString(R.string.pending_label))
                .setItems(acts, (d, w) -> {
                    // Retry: the stop flag is cleared in the store and on the row, then a send
                    // starts with showRow false and attempt 1.
                    if (w == 0) {
                        pending.setStop(me, kind, peerId, item.id, 0, null);
                        m.pendingStop = false;
                        m.pendingNote = null;
                        m.failed = false;
                        adapter.notifyDataSetChanged();
                        main.post(new ChatSendStart(this, PendingSendWorker.isOnline(this), false,
                                item, null, item.replyToId, false, 1));
                    } else {
                        // Discard removes the item from the store and its row from the feed.
                        pending.remove(me, kind, peerId, item.id, true);
                        rows.remove(m);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    // ─── Прокрутка, «новые», прочтение ──────────────────────────────────

    boolean atBottom() {
        int n = adapter.getCount();
        // An empty list, a visible last row, or a list with no children yet, before layout, all
        // count as being at the bottom.
        return n == 0 || list.getLastVisiblePosition() >= n - 1 || list.getChildCount() == 0;
    }

    void scrollToBottom() {
        // Selection jumps to the last row; the buttons and the read mark are updated after layout.
        if (adapter.getCount() > 0) list.setSelection(adapter.getCount() - 1);
        main.post(() -> { paintButtons(); markRead(); });
    }

    void onListScrolled(int first) {
        if (!loadedOnce) return;
        // Reaching row 0 loads an older page; the child check avoids firing before the list has
        // laid out.
        if (first == 0 && hasMoreOlder && !loadingOlder && list.getChildCount() > 0) loadOlder();
        paintButtons();
        // The read mark is sent only while the bottom is visible.
        if (atBottom()) markRead();
    }

    /** «↓» с числом новых ниже экрана и «@» к упоминанию. */
    void paintButtons() {
        if (jumpButtons == null || isFinishing()) return;
        boolean down = !atBottom();
        int last = list.getLastVisiblePosition();
        int newer = 0, mentions = 0;
        List<String[]> mine = myNames();
        // Counts fresh rows below the last visible one; with rows 40..49 below the screen and 3 of
        // them fresh, the badge shows 3.
        for (int i = Math.max(0, last + 1); i < rows.size(); i++) {
            ApiClient.MessageDto m = rows.get(i);
            if (!freshIds.contains(m.id)) continue;
            newer++;
            if (NewMessages.mentionsMe(m, mine)) mentions++;
        }
        jumpDown.setVisibility(down ? View.VISIBLE : View.GONE);
        NewMessages.paint(jumpButtons, down, newer, mentions);
    }

    List<String[]> myNames() {
        List<String[]> out = new ArrayList<>();
        String u = session.getUsername();
        if (u != null && !u.isEmpty()) out.add(new String[] { u, "1" });
        String f = myFirstName;
        if (f != null && !f.isEmpty()) out.add(new String[] { f, "1" });
        return out;
    }

    void onJumpDown() {
        int last = list.getLastVisiblePosition();
        for (int i = Math.max(0, last + 1); i < rows.size(); i++) {
            // Moves to the next fresh row below the screen, or to the bottom if none is left.
            if (freshIds.contains(rows.get(i).id)) { list.setSelection(i); main.post(this::paintButtons); return; }
        }
        scrollToBottom();
    }

    void onJumpMention() {
        List<String[]> mine = myNames();
        int last = list.getLastVisiblePosition();
        for (int i = Math.max(0, last + 1); i < rows.size(); i++) {
            ApiClient.MessageDto m = rows.get(i);
            // Moves to the first fresh row below the screen that mentions the user, and stays put
            // if none does.
            if (freshIds.contains(m.id) && NewMessages.mentionsMe(m, mine)) { list.setSelection(i); break; }
        }
        main.post(this::paintButtons);
    }

    /** Дочитали до низа: отметка локально и на сервере, снять уведомление и счётчик списка. */
    void markRead() {
        // Nothing is marked before the first server page or while the screen is not shown.
        if (!resumed || !loadedOnce) return;
        int max = 0;
        for (ApiClient.MessageDto m : rows) if (m.id > max) max = m.id;
        // Example: readSent 120 and the highest row id 125 marks up to 125; a highest id of 120
        // sends nothing.
        if (max <= readSent) return;
        readSent = max;
        final int upTo = max, peer = peerId;
        final boolean grp = isGroup();
        ReadMarks rm = new ReadMarks(this);
        // Local mark, notification, list counter and change event go first; the server call
        // follows on io.
        if (grp) rm.markGroup(me, peer, upTo); else rm.markUser(me, peer, upTo);
        NotificationHelper.cancelForChat(this, kind, peer);
        ChatStore.clearListUnread(this, me, kind, peer);
        ChatStore.notifyChanged();
        io.execute(() -> {
            try {
                // Groups are marked up to an id; personal chats acknowledge the whole dialog as
                // seen.
                if (grp) api.markGroupRead(token, peer, upTo); else api.ackMessages(token, peer, "seen");
            } catch (Exception ignored) { }
        });
    }

    /** Перейти к сообщению: догружаем старые страницы, пока не найдём. */
    void jumpTo(int id) {
        scrollTo = id;
        // The page counter starts over for every new jump.
        jumpPages = 0;
        continueJump();
    }

    void continueJump() {
        // Cycle: loadOlder, then applyPage, then continueJump, until the row is found, the start
        // is reached, or 10 pages were loaded (up to 500 messages at PAGE 50).
        int idx = indexOfId(scrollTo);
        if (idx >= 0) {
            scrollTo = 0;
            list.setSelection(idx);
            main.post(this::paintButtons);
            return;
        }
        if (!hasMoreOlder) { jumpFailed(R.string.msg_jump_missing); return; }
        // Pages 1 to 10 are allowed; asking for the 11th ends the jump with a message.
        if (++jumpPages > 10) { jumpFailed(R.string.msg_jump_too_old); return; }
        loadOlder();
    }

    void jumpFailed(int res) {
        scrollTo = 0;
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    // ─── Сокет ──────────────────────────────────────────────────────────

    @Override
    public void onWsEvent(JSONObject ev) {
        if (isFinishing()) return;
        // Unknown types fall through to default and are ignored.
        String type = ev.optString("type");
        switch (type) {
            case "message":
            // Edits share the parsing path, but only type "message" may add a new row.
            case "message_edited": {
                JSONObject o = ev.optJSONObject("message");
                if (o == null) return;
                ApiClient.MessageDto m = api.parseMessageJson(o);
                // Messages from other chats are ignored here.
                if (!inThisChat(m)) return;
                onLiveMessage(m, o.optString("client_msg_id", null), "message".equals(type));
                break;
            }
            case "message_deleted": {
                // The reminder is forgotten even when the deleted row is not loaded.
                Reminders.forget(ev.optInt("id"));
                int idx = indexOfId(ev.optInt("id"));
                if (idx >= 0) { rows.remove(idx); adapter.notifyDataSetChanged(); }
                break;
            }
            case "seen":
                onRemoteRead(ev);
                break;
            case "typing":
                // A missing state counts as "typing".
                onTyping(ev.optInt("user_id"), "group".equals(ev.optString("chat_type")),
                        ev.optInt("group_id"), ev.optString("state", "typing"));
                break;
            case "bg_updated":
                chatBg.onWs(ev);
                break;
            case "reminder_card":
                Reminders.onWs(ev);
                adapter.notifyDataSetChanged();
                break;
            case "ws_open":
                if (loadedOnce) loadLatest(); // догоняем пропущенное, пока сокета не было
                break;
            default:
                break;
        }
    }

    boolean inThisChat(ApiClient.MessageDto m) {
        // Groups match by group id; a personal message matches when the other party is the peer.
        // Example me 5, peer 9: 5→9 and 9→5 both give other = 9.
        if (isGroup()) return m.groupId != null && m.groupId == peerId;
        if (m.groupId != null) return false;
        int other = m.senderId == me ? (m.receiverId == null ? 0 : m.receiverId) : m.senderId;
        return other == peerId;
    }

    void onLiveMessage(ApiClient.MessageDto m, String clientId, boolean isNew) {
        int idx = indexOfId(m.id);
        // The socket echo of an own send carries its client id and replaces the pending row
        // directly.
        if (idx < 0 && clientId != null) idx = indexOfPending(clientId);
        if (idx >= 0) {
            rows.set(idx, m);
            adapter.notifyDataSetChanged();
            return;
        }
        // An edit of a row that is not loaded is ignored.
        if (!isNew) return;
        boolean bottom = atBottom();
        // New server rows go before own unsent rows.
        rows.add(pendingStart(), m);
        // Only others' messages that arrive while scrolled up become fresh.
        if (m.senderId != me && !bottom) freshIds.add(m.id);
        // A message from the typing peer ends its typing label; typingUid is -1 in groups, so this
        // never matches there.
        if (m.senderId == typingUid()) typingUntil = 0;
        adapter.notifyDataSetChanged();
        paintSub();
        // Own messages and messages seen at the bottom scroll down; otherwise only the badge
        // changes.
        if (bottom || m.senderId == me) scrollToBottom(); else paintButtons();
        maybeChips();
    }

    int typingUid() { return isGroup() ? -1 : peerId; }

    /** Новые серверные строки встают перед своими неотправленными. */
    int pendingStart() {
        int i = rows.size();
        while (i > 0 && rows.get(i - 1).pendingId != null) i--;
        return i;
    }

    /** Собеседник прочитал: мои сообщения до last_read_id — «просмотрено». */
    void onRemoteRead(JSONObject ev) {
        int reader = ev.optInt("user_id");
        boolean grp = "group".equals(ev.optString("chat_type"));
        // In a personal chat the reader is the chat; in a group the chat is group_id.
        int chat = grp ? ev.optInt("group_id") : reader;
        // Own reads and reads in other chats are ignored.
        if (grp != isGroup() || chat != peerId || reader == me) return;
        // Without last_read_id every own message counts as read.
        int upTo = ev.optInt("last_read_id", Integer.MAX_VALUE);
        // Kept as a maximum, so a later page still marks rows read by an earlier event.
        peerReadUpTo = Math.max(peerReadUpTo, upTo);
        boolean changed = false;
        for (ApiClient.MessageDto m : rows) {
            // Only server rows still unseen change, and the adapter is refreshed only then.
            if (m.senderId == me && m.id > 0 && m.id <= upTo && m.seen == 0) { m.seen = 1; changed = true; }
        }
        if (changed) adapter.notifyDataSetChanged();
    }

    void onTyping(int uid, boolean grp, int gid, String state) {
        // Own events and events for another chat are ignored.
        if (uid == me || grp != isGroup() || (grp ? gid != peerId : uid != peerId)) return;
        // Any state except "stop" and "stopped" means typing.
        boolean on = !"stop".equals(state) && !"stopped".equals(state);
        // Typing lasts 6000 ms from the last event unless a stop comes first.
        typingUntil = on ? System.currentTimeMillis() + 6000 : 0;
        typingWho = null;
        ApiClient.GroupDto g = group;
        // The typing member's name is found in the loaded group; personal chats leave it null.
        if (g != null) for (ApiClient.UserDto u : g.members) if (u.id == uid) typingWho = u.displayName();
        paintSub();
        // Only one delayed repaint is queued; each event pushes it 6100 ms forward.
        main.removeCallbacks(presence);
        main.postDelayed(presence, 6100);
    }

    /** Без живого сокета «печатает» читаем опросом. */
    void pollTyping() {
        // Removing first keeps a single polling chain even when onShown calls this again.
        main.removeCallbacks(typingPoll);
        if (!resumed) return;
        // Reschedules every 4 s while resumed; a healthy socket skips the HTTP request but keeps
        // the chain going.
        main.postDelayed(typingPoll, 4000);
        if (WsHub.healthy()) return;
        final boolean grp = isGroup();
        final int peer = peerId, gen = loadGen;
        io.execute(() -> {
            try {
                List<String[]> l = api.getTyping(token, grp, peer);
                main.post(() -> {
                    // Results for a previous chat are dropped.
                    if (gen != loadGen) return;
                    for (String[] t : l) {
                        // Each entry holds a user id and a state as strings.
                        int uid = Integer.parseInt(t[0]);
                        if (uid != me) onTyping(uid, grp, peer, t[1]);
                    }
                });
            } catch (Exception ignored) { }
        });
    }

    void showNetBar(boolean show) {
        // Nothing happens when the bar already has the wanted state, so ActionLog.netBanner only
        // hears about changes.
        if (isFinishing() || (netBar.getVisibility() == View.VISIBLE) == show) return;
        netBar.setVisibility(show ? View.VISIBLE : View.GONE);
        ActionLog.netBanner(show);
    }

    // ─── Жизненный цикл ────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that failed requireSession has no session and registers nothing.
        if (session == null || !session.hasSession()) return;
        resumed = true;
        onShown();
    }

    void onShown() {
        // Shared by onResume and onNewIntent, so it always uses the current kind and peer.
        OpenChat.shown(kind, peerId);
        WsHub.add(this, this);
        ActionLog.addHook(netHook);
        Presence.addListener(presence);
        // onChanged holds one callback; the last screen shown owns it.
        PendingSendWorker.onChanged = pendingChanged;
        pollTyping();
        // Returning to a screen already at the bottom marks the messages read.
        if (atBottom()) markRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only after a matching onResume, so a screen without a session never undoes
        // registrations it never made.
        if (!resumed) return;
        resumed = false;
        // The draft is saved on every pause, not only when leaving the chat.
        Drafts.set(this, me, kind, peerId, input.getText().toString());
        OpenChat.hidden(kind, peerId);
        WsHub.remove(this);
        ActionLog.removeHook(netHook);
        Presence.removeListener(presence);
        // Cleared only if no other screen has taken the slot since.
        if (PendingSendWorker.onChanged == pendingChanged) PendingSendWorker.onChanged = null;
        main.removeCallbacks(typingPoll);
        // Same URL with fromMs 0 makes toggleVoice pause and save the position.
        if (player != null && player.isPlaying()) toggleVoice(playingMid, playingUrl, 0);
        voiceEar.stop();
        // The chat list is updated only when the screen is really closing.
        if (isFinishing()) leaveChat();
    }

    /** Уходим из чата: список покажет его с последним сообщением. */
    void leaveChat() {
        ApiClient.MessageDto last = null;
        // The last server row is reported, unless the feed ends with an unsent row, which then
        // wins.
        for (ApiClient.MessageDto m : rows) if (m.id > 0) last = m;
        if (!rows.isEmpty() && rows.get(rows.size() - 1).pendingId != null) last = rows.get(rows.size() - 1);
        OpenChat.left(kind, peerId, last);
        // input is null when onCreate stopped before the views were bound.
        if (input != null) Drafts.set(this, me, kind, peerId, input.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // chatBg is null when onCreate stopped early, in which case there is no recorder or player
        // to release.
        if (chatBg != null) {
            stopRecording(false);
            stopVoice();
            chatBg.shutdown();
        }
        // Posted results and delayed typing and presence callbacks are dropped.
        main.removeCallbacksAndMessages(null);
        // Queued io requests are cancelled and the running one is interrupted.
        io.shutdownNow();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // ─── Строки ленты ───────────────────────────────────────────────────

    String timeOf(ApiClient.MessageDto m) {
        // Local HH:mm of the server time; empty when the timestamp does not parse.
        Date d = parseServerTime(m.timestamp);
        return d == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
    }

    final class MsgAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int p) { return rows.get(p); }
        /**
         * Item ids are positions; the adapter does not declare stable ids.
         */
        @Override public long getItemId(int p) { return p; }
        /**
         * Four row kinds, so recycled views always match the layout of their kind.
         */
        @Override public int getViewTypeCount() { return 4; }

        @Override public int getItemViewType(int p) {
            ApiClient.MessageDto m = rows.get(p);
            // Kinds: 2 day or status line, 3 album member drawn elsewhere, 0 own row, 1 others'
            // row.
            if (DayStatus.isLine(m)) return 2;
            if (hiddenInAlbum(m)) return 3;
            return m.senderId == me ? 0 : 1;
        }

        @Override public View getView(int p, View cv, ViewGroup parent) {
            ApiClient.MessageDto m = rows.get(p);
            int type = getItemViewType(p);
            if (type == 2) {
                return DayStatus.lineView(ChatActivity.this, cv, m, timeOf(m), v -> { onRowLongPress(m); return true; });
            }
            // Hidden album members get an empty view, reused as is.
            if (type == 3) return cv != null ? cv : new View(ChatActivity.this);
            // A new row is inflated only when there is no view to recycle; its kind guarantees the
            // layout matches.
            View row = cv != null ? cv : LayoutInflater.from(ChatActivity.this).inflate(
                    type == 0 ? R.layout.item_message_mine : R.layout.item_message_theirs, parent, false);
            bindRow(row, m, type == 0);
            return row;
        }
    }

    void bindRow(View row, ApiClient.MessageDto m, boolean mine) {
        // The bubble must be the row layout's first child; bindPoll relies on this as well.
        View bubble = ((ViewGroup) row).getChildAt(0);
        bubble.setBackground(BubbleDrawable.of(this, mine));
        int fg = mine ? AppTheme.onMine(this) : AppTheme.text(this);
        // Own rows use the foreground colour at alpha 0xB0 for secondary text.
        int muted = mine ? ThemeChrome.withAlpha(fg, 0xB0) : AppTheme.muted(this);

        TextView sender = row.findViewById(R.id.message_sender);
        if (sender != null) {
            // Sender names appear only on others' rows in groups.
            boolean show = isGroup() && !mine;
            sender.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                sender.setText(senderName(m));
                sender.setTextColor(AppTheme.accent(this));
                // Имя автора — открыть с ним личный чат.
                sender.setOnClickListener(v -> {
                    ApiClient.GroupDto g = group;
                    // Tapping the name opens a personal chat with that member if the group is
                    // loaded.
                    if (g != null) for (ApiClient.UserDto u : g.members) if (u.id == m.senderId) ChatActions.openPersonal(this, u);
                });
            }
        }
        TextView fwd = row.findViewById(R.id.message_forward);
        fwd.setVisibility(m.forwardedFromName != null ? View.VISIBLE : View.GONE);
        fwd.setText(m.forwardedFromName != null ? "↪ Переслано от " + m.forwardedFromName : "");
        fwd.setTextColor(muted);

        TextView reply = row.findViewById(R.id.message_reply);
        boolean hasReply = m.replyToId != null && m.replyToId > 0;
        reply.setVisibility(hasReply ? View.VISIBLE : View.GONE);
        if (hasReply) {
            // Reply preview: deleted, then text, then file, then a not-loaded label.
            String body = m.replyDeleted ? "Сообщение удалено"
                    : m.replyContent != null && !m.replyContent.isEmpty() ? Fmt.strip(m.replyContent)
                    : m.replyFileName != null ? "📎 " + m.replyFileName : getString(R.string.reply_original_not_loaded);
            reply.setText((m.replyUsername != null ? m.replyUsername + ": " : "") + body);
            reply.setTextColor(fg);
            reply.setBackground(ThemeChrome.pill(this, ThemeChrome.withAlpha(fg, 0x22), 8f));
            final int rid = m.replyToId;
            // Tapping the quote jumps to the original, loading older pages as needed.
            reply.setOnClickListener(v -> jumpTo(rid));
        }

        TextView text = row.findViewById(R.id.message_text);
        boolean hasText = m.content != null && !m.content.isEmpty() && m.poll == null; // a poll's question is in its box
        text.setVisibility(hasText ? View.VISIBLE : View.GONE);
        text.setTextColor(fg);
        text.setLinkTextColor(mine ? fg : AppTheme.accent(this));
        // Own names are passed only in groups, for mention rendering.
        text.setText(hasText ? Fmt.render(this, m.content, isGroup() ? myNames() : null) : "");
        Fmt.bindLinks(text);

        TextView needs = row.findViewById(R.id.message_needs_reply);
        needs.setVisibility(m.needsReply ? View.VISIBLE : View.GONE);
        needs.setTextColor(AppTheme.danger(this));

        TextView rx = row.findViewById(R.id.message_reactions);
        StringBuilder rs = new StringBuilder();
        // Builds for example "👍 3  ❤️ 1" from the reactions map.
        for (Map.Entry<String, Integer> e : m.reactions.entrySet()) {
            if (rs.length() > 0) rs.append("  ");
            rs.append(e.getKey()).append(' ').append(e.getValue());
        }
        rx.setVisibility(rs.length() > 0 ? View.VISIBLE : View.GONE);
        rx.setText(rs);
        rx.setTextColor(fg);
        // Only server rows can take a reaction tap; the listener is cleared on others.
        rx.setOnClickListener(m.id > 0 ? v -> pickReaction(m) : null);

        TextView time = row.findViewById(R.id.message_time);
        time.setText(statusLine(m, mine));
        // Stopped rows are red; own delivered rows that were seen use the ticks colour.
        time.setTextColor(m.pendingStop ? AppTheme.danger(this)
                : mine && m.pendingId == null && m.seen > 0 ? AppTheme.ticksSeen(this) : muted);

        bindMedia(row, m, mine, fg);
        bindPoll(row, m, fg);
        // Reminder controls are bound only on own rows.
        if (mine) Reminders.bind(this, row, text, m, me, adapter::notifyDataSetChanged);
        // The band is drawn on the first fresh row with the fresh count.
        NewMessages.band(row, m.id > 0 && m.id == firstFreshId, freshTotal);

        View.OnLongClickListener lp = v -> { onRowLongPress(m); return true; };
        bubble.setOnLongClickListener(lp);
        text.setOnLongClickListener(lp);
        // Tap opens the retry menu only for pending rows; null clears a recycled listener.
        bubble.setOnClickListener(m.pendingId != null ? v -> onPendingTap(m) : null);
    }

    /** Время, «изменено» и галочки; у неотправленных — их состояние. */
    String statusLine(ApiClient.MessageDto m, boolean mine) {
        StringBuilder s = new StringBuilder();
        // Example result for an edited own row: the edited label, " · ", time, then ticks.
        if (m.edited) s.append(getString(R.string.msg_edited)).append(" · ");
        s.append(timeOf(m));
        if (!mine) return s.toString();
        if (m.pendingId != null) {
            // A stopped row shows only the label and the server note, without time.
            if (m.pendingStop) return getString(R.string.pending_label) + (m.pendingNote != null ? ": " + m.pendingNote : "");
            Integer pct = progress.get(m.pendingId);
            s.append(" ").append(getString(m.failed ? R.string.pending_waiting : R.string.pending_sending));
            // The percentage is shown only while sending, not while waiting.
            if (pct != null && !m.failed) s.append(" ").append(pct).append('%');
            return s.toString();
        }
        // Seen and delivered both show ✓✓, told apart by colour in bindRow; otherwise a single ✓.
        s.append(m.seen > 0 ? "  ✓✓" : m.delivered > 0 ? "  ✓✓" : "  ✓");
        return s.toString();
    }

    // ─── Медиа: выбор, камера, отправка файлов ─────────────────────────

    ActivityResultLauncher<String> pickPhotos, pickFiles, pickGroupPhoto;
    /**
     * Camera results come back as an intent with kind and path.
     */
    ActivityResultLauncher<Intent> camera;
    ActivityResultLauncher<String[]> perms;
    /**
     * One pending action; a new withPerms call replaces it, and the result callback clears it
     * before running.
     */
    Runnable afterPerms;
    /**
     * String resource for the toast when a permission is refused.
     */
    int permDenied;
    /** Процент загрузки по id неотправленной записи. */
    final Map<String, Integer> progress = new HashMap<>();

    void registerPickers() {
        // Photos and files share the same contract; they differ only in the MIME filter passed at
        // launch.
        pickPhotos = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::sendUris);
        pickFiles = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::sendUris);
        pickGroupPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadGroupPhoto);
        camera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                r -> onCameraResult(r.getResultCode(), r.getData()));
        perms = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), res -> {
            Runnable r = afterPerms;
            afterPerms = null;
            // The action runs only when every requested permission was granted.
            if (!res.containsValue(false) && r != null) r.run();
            else if (res.containsValue(false)) Toast.makeText(this, permDenied, Toast.LENGTH_LONG).show();
        });
    }

    /** Выполнить после разрешений; без них — тост с причиной. */
    void withPerms(int denied, Runnable r, String... need) {
        List<String> ask = new ArrayList<>();
        for (String p : need) {
            // Only missing permissions are requested; when none is missing the action runs at
            // once.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) ask.add(p);
        }
        if (ask.isEmpty()) { r.run(); return; }
        afterPerms = r;
        permDenied = denied;
        perms.launch(ask.toArray(new String[0]));
    }

    /** Кнопки вложений — по флагам сервера. */
    void paintMediaButtons() {
        if (isFinishing()) return;
        // Attach is shown when images or files are allowed; mic and circle follow their own flags.
        boolean img = MediaFlags.images(this), files = MediaFlags.files(this);
        findViewById(R.id.chat_attach).setVisibility(img || files ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat_mic).setVisibility(MediaFlags.voice(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat_circle).setVisibility(MediaFlags.circles(this) ? View.VISIBLE : View.GONE);
        View simple = findViewById(R.id.chat_simple_actions);
        // Big simple buttons are shown only in simple mode.
        simple.setVisibility(UiPrefs.isSimple(this) ? View.VISIBLE : View.GONE);
    }

    void onAttach() {
        // Labels and actions are parallel lists, so the tapped index w selects the matching
        // action.
        List<String> acts = new ArrayList<>();
        List<Runnable> run = new ArrayList<>();
        if (MediaFlags.images(this)) {
            acts.add(getString(R.string.attach_photo)); run.add(() -> pickPhotos.launch("image/*"));
            acts.add(getString(R.string.attach_camera)); run.add(this::openCamera);
        }
        if (MediaFlags.files(this)) { acts.add(getString(R.string.attach_file)); run.add(() -> pickFiles.launch("*/*")); }
        // Polls are offered in groups and in personal chats that are not blocked.
        if (isGroup() || !blocked) { acts.add("Опрос"); run.add(this::openPollDialog); }
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle(R.string.attach)
                .setItems(acts.toArray(new String[0]), (d, w) -> run.get(w).run())
                .show();
    }

    void openCamera() {
        withPerms(R.string.camera_permission_denied, () -> {
            Intent i = new Intent(this, CameraActivity.class);
            // Camera gets video and circle options only when those are allowed.
            i.putExtra(CameraActivity.EXTRA_ALLOW_VIDEO, MediaFlags.files(this));
            i.putExtra(CameraActivity.EXTRA_ALLOW_CIRCLE, MediaFlags.circles(this));
            camera.launch(i);
        }, Manifest.permission.CAMERA);
    }

    void onCameraResult(int code, Intent data) {
        // Cancel or no data does nothing.
        if (code != RESULT_OK || data == null) return;
        String k = data.getStringExtra(CameraActivity.EXTRA_KIND);
        // The camera screen can ask for the gallery instead, which opens the photo picker.
        if ("gallery".equals(k)) { pickPhotos.launch("image/*"); return; }
        String path = data.getStringExtra("path");
        // A missing file is ignored silently.
        if (path == null || !new File(path).exists()) return;
        File f = new File(path);
        boolean photo = "photo".equals(k);
        // Photo gives image/jpeg, a .webm name gives video/webm, anything else video/mp4; media is
        // photo, circle, or file.
        sendFile(f, f.getName(), photo ? "image/jpeg" : f.getName().endsWith(".webm") ? "video/webm" : "video/mp4",
                photo ? "photo" : "circle".equals(k) ? "circle" : "file", null, 0, 0);
    }

    /** Выбранные файлы копируются в очередь; несколько — одним альбомом. */
    void sendUris(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        // The list is copied before the background copy starts, so the caller's list can change.
        final List<Uri> copy = new ArrayList<>(uris);
        final File dir = pending.dir();
        io.execute(() -> {
            List<String[]> got = new ArrayList<>();
            for (Uri u : copy) {
                try {
                    String name = displayName(u);
                    String mime = getContentResolver().getType(u);
                    if (mime == null) mime = FileOpener.mimeFor(name);
                    // Files are copied into the pending directory under a millisecond prefix, so
                    // queued items do not depend on the original URI.
                    File f = new File(dir, System.currentTimeMillis() + "_" + FileOpener.safeFileName(name));
                    try (InputStream in = getContentResolver().openInputStream(u);
                         FileOutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                    }
                    got.add(new String[] { f.getAbsolutePath(), name, mime });
                } catch (Exception e) {
                    // One failed file is reported and skipped; the rest still go.
                    CrashReporter.note(this, "chat-attach", e);
                }
            }
            main.post(() -> {
                // An album id is made only when at least two files copied; with 3 picked and 1
                // failing, an album of 2 gets indices 0 and 1.
                String group = got.size() >= 2 ? UUID.randomUUID().toString() : null;
                for (int i = 0; i < got.size(); i++) {
                    String[] g = got.get(i);
                    boolean img = g[2] != null && g[2].startsWith("image/");
                    sendFile(new File(g[0]), g[1], g[2], img ? "photo" : "file", group, i, got.size());
                }
            });
        });
    }

    String displayName(Uri u) {
        // The provider's display name is preferred; otherwise the last path segment, otherwise
        // "file".
        try (Cursor c = getContentResolver().query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) { }
        String s = u.getLastPathSegment();
        return s == null || s.isEmpty() ? "file" : s;
    }

    void sendFile(File f, String name, String mime, String media, String group, int index, int count) {
        // The item gets reply and afterId like a text send, plus file path and album data.
        PendingSends.Item it = newItem();
        it.filePath = f.getAbsolutePath();
        it.fileName = name;
        it.mime = mime;
        it.media = media;
        it.mediaGroup = group;
        it.mediaIndex = index;
        it.mediaCount = count;
        queue(it);
    }

    /** процент загрузки на строке отправки. */
    static void onUploadProgress(ChatActivity a, int pct, int gen, String pendingId, String name,
                                  int index, int count, int sizeKb) {
        // Progress for a previous chat is ignored; otherwise it is kept per pending id for
        // statusLine.
        if (gen != a.loadGen || a.isFinishing()) return;
        a.progress.put(pendingId, pct);
        a.adapter.notifyDataSetChanged();
    }

    // ─── Строки с вложениями ────────────────────────────────────────────

    static String mediaKind(ApiClient.MessageDto m) {
        String u = m.fileUrl != null ? m.fileUrl : m.localPath;
        // No URL, day lines and polls have no media kind.
        if (u == null || DayStatus.isLine(m) || m.poll != null) return null;
        // The name is lowercased with the query cut off: "Photo.JPG?x=1" becomes "photo.jpg",
        // which is "image".
        String n = (m.fileName != null && !m.fileName.isEmpty() ? m.fileName : u).toLowerCase(Locale.ROOT);
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        // Prefixes are checked before extensions, so "circle_1.mp4" is a circle and "voice_1.m4a"
        // is voice.
        if (n.startsWith("circle_")) return "circle";
        if (n.startsWith("voice_") || n.matches(".*\\.(ogg|oga|opus|m4a|aac|mp3|wav|amr)$")) return "voice";
        if (n.matches(".*\\.(jpg|jpeg|png|webp|gif|heic|bmp)$")) return "image";
        if (n.matches(".*\\.(mp4|mov|webm|m4v|3gp)$")) return "video";
        return "file";
    }

    /** Адрес вложения: с сервера — абсолютный, своё неотправленное — локальный файл. */
    static String urlOf(ApiClient.MessageDto m) {
        // Server files get an absolute URL; unsent rows point at their local file.
        if (m.fileUrl != null) return FileOpener.absolute(m.fileUrl);
        return m.localPath != null ? "file:" + m.localPath : null;
    }

    /** Участники альбома, по порядку. */
    List<ApiClient.MessageDto> albumOf(ApiClient.MessageDto m) {
        List<ApiClient.MessageDto> out = new ArrayList<>();
        if (m.mediaGroup == null) return out;
        // Members share the album id and the sender and are sorted by mediaIndex.
        for (ApiClient.MessageDto x : rows) if (m.mediaGroup.equals(x.mediaGroup) && x.senderId == m.senderId) out.add(x);
        java.util.Collections.sort(out, (x, y) -> Integer.compare(x.mediaIndex, y.mediaIndex));
        return out;
    }

    /** Альбом рисуется в строке первого снимка; остальные строки пустые. */
    boolean hiddenInAlbum(ApiClient.MessageDto m) {
        List<ApiClient.MessageDto> a = albumOf(m);
        // Only the lowest-index member of an album of two or more is drawn; a lone member shows
        // normally.
        return a.size() >= 2 && a.get(0) != m;
    }

    void bindMedia(View row, ApiClient.MessageDto m, boolean mine, int fg) {
        String kind = mediaKind(m);
        List<ApiClient.MessageDto> album = albumOf(m);
        boolean isAlbum = album.size() >= 2;
        View imageBox = row.findViewById(R.id.message_image_box);
        LinearLayout albumBox = row.findViewById(R.id.message_album);
        View file = row.findViewById(R.id.message_file);
        LinearLayout voice = row.findViewById(R.id.message_voice);
        View circle = row.findViewById(R.id.message_circle);
        // Every media view is shown or hidden on each bind, since rows are recycled.
        imageBox.setVisibility("image".equals(kind) && !isAlbum ? View.VISIBLE : View.GONE);
        albumBox.setVisibility(isAlbum ? View.VISIBLE : View.GONE);
        file.setVisibility(("file".equals(kind) || "video".equals(kind)) && !isAlbum ? View.VISIBLE : View.GONE);
        voice.setVisibility("voice".equals(kind) ? View.VISIBLE : View.GONE);
        circle.setVisibility("circle".equals(kind) ? View.VISIBLE : View.GONE);
        if (!"voice".equals(kind)) VoicePlayback.reset(row); // a reused row keeps no voice's resume link
        if (kind == null) return;
        String url = urlOf(m);
        if (isAlbum) {
            albumBox.removeAllViews();
            // Two photos use 120 dp tiles, three or more 80 dp.
            int side = Ui.dp(this, album.size() == 2 ? 120 : 80);
            for (ApiClient.MessageDto x : album) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
                lp.setMarginEnd(Ui.dp(this, 3));
                albumBox.addView(iv, lp);
                bindPicture(iv, x);
                iv.setOnClickListener(v -> openImage(x));
            }
        } else if ("image".equals(kind)) {
            ImageView iv = row.findViewById(R.id.message_image);
            bindPicture(iv, m);
            TextView badge = row.findViewById(R.id.message_gif_badge);
            // A badge marks images that AnimatedMedia recognises.
            String anim = AnimatedMedia.kindOfUrl(m.fileUrl);
            badge.setVisibility(anim != null ? View.VISIBLE : View.GONE);
            if (anim != null) badge.setText(AnimatedMedia.label(m.fileUrl));
            iv.setOnClickListener(v -> openImage(m));
        } else if ("file".equals(kind) || "video".equals(kind)) {
            boolean video = "video".equals(kind);
            TextView name = row.findViewById(R.id.message_file_name);
            TextView size = row.findViewById(R.id.message_file_size);
            ImageView icon = row.findViewById(R.id.message_file_icon);
            ImageView thumb = row.findViewById(R.id.message_file_thumb);
            name.setText(FileOpener.displayName(url, m.fileName));
            name.setTextColor(fg);
            size.setTextColor(fg);
            icon.setVisibility(video ? View.GONE : View.VISIBLE);
            thumb.setVisibility(video ? View.VISIBLE : View.GONE);
            size.setText(video ? getString(R.string.file_video_play) : getString(R.string.file_open));
            // Posters are fetched only for uploaded videos.
            if (video && m.fileUrl != null) bindPoster(thumb, size, m, url);
            file.setOnClickListener(new ChatAttachmentClick(this, url, mine, m.fileName, icon, size, kind));
        } else if ("voice".equals(kind)) {
            ImageView play = row.findViewById(R.id.message_voice_play);
            TextView label = row.findViewById(R.id.message_voice_label);
            // The play icon shows pause only when this URL is loaded and actually playing.
            boolean playing = url != null && url.equals(playingUrl);
            play.setImageResource(playing && player != null && player.isPlaying()
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            play.setColorFilter(fg);
            label.setTextColor(fg);
            label.setText(m.transcript != null && !m.transcript.isEmpty() ? "🎤 " + m.transcript
                    : getString(R.string.voice_message));
            play.setOnClickListener(new ChatAttachmentClick(this, url, mine, m.fileName, play, label, kind));
            // Playback controls are bound only for server rows; unsent voice rows are reset.
            if (m.id > 0) VoicePlayback.bind(this, voice, fg, m.id, url, playing, me, this);
            else VoicePlayback.reset(row);
        } else {
            // Remaining kind is circle.
            ImageView th = row.findViewById(R.id.message_circle_thumb);
            TextView dur = row.findViewById(R.id.message_circle_duration);
            ImageView play = row.findViewById(R.id.message_circle_play);
            if (m.fileUrl != null) bindPoster(th, dur, m, url);
            circle.setOnClickListener(new ChatAttachmentClick(this, url, mine, m.fileName, play, dur, kind));
        }
    }

    void bindPicture(ImageView iv, ApiClient.MessageDto m) {
        // Unsent images load from the local file; animated ones use the full URL, others the
        // thumbnail URL.
        if (m.fileUrl == null) { ImageLoader.get().bind(iv, "file:" + m.localPath, true); return; }
        if (AnimatedMedia.kindOfUrl(m.fileUrl) != null) AnimatedMedia.bind(iv, FileOpener.absolute(m.fileUrl), true);
        else ImageLoader.get().bind(iv, thumbUrl(FileOpener.absolute(m.fileUrl)), true);
    }

    /** Постер и длительность видео/кружка: из кэша или с сервера. */
    void bindPoster(ImageView iv, TextView dur, ApiClient.MessageDto m, String abs) {
        // The tag records which URL this view shows, so a late poster for a recycled view is
        // dropped.
        iv.setTag(R.id.tag_image_url, abs);
        Bitmap b = MediaCache.cachedThumb(abs);
        iv.setImageBitmap(b);
        long ms = VideoPoster.durationMs(this, m.fileUrl);
        if (ms > 0) dur.setText(VideoPoster.format(ms));
        // When poster and duration are both cached no request is made.
        if (b != null && ms > 0) return;
        final String fu = m.fileUrl;
        io.execute(() -> {
            Bitmap got = VideoPoster.fetch(this, abs, fu);
            if (got != null) MediaCache.putThumb(abs, got);
            main.post(() -> {
                // The view was rebound to another message meanwhile.
                if (!abs.equals(iv.getTag(R.id.tag_image_url))) return;
                if (got != null) iv.setImageBitmap(got);
                long d = VideoPoster.durationMs(this, fu);
                if (d > 0) dur.setText(VideoPoster.format(d));
            });
        });
    }

    void openImage(ApiClient.MessageDto m) {
        ArrayList<String> urls = new ArrayList<>(), names = new ArrayList<>(), thumbs = new ArrayList<>();
        int index = 0;
        // Collects all uploaded images in feed order, remembering the tapped one's index.
        for (ApiClient.MessageDto x : rows) {
            if (!"image".equals(mediaKind(x)) || x.fileUrl == null) continue;
            if (x == m) index = urls.size();
            urls.add(x.fileUrl);
            names.add(x.fileName != null ? x.fileName : "");
            thumbs.add(thumbUrl(FileOpener.absolute(x.fileUrl)));
        }
        String url = m.fileUrl != null ? m.fileUrl : "file:" + m.localPath;
        Intent i = new Intent(this, FullscreenImageActivity.class);
        i.putExtra(FullscreenImageActivity.EXTRA_URL, url);
        i.putExtra(FullscreenImageActivity.EXTRA_NAME, m.fileName);
        i.putExtra(FullscreenImageActivity.EXTRA_THUMB, m.fileUrl != null ? thumbUrl(FileOpener.absolute(m.fileUrl)) : null);
        // The gallery is passed only for two or more images and when the tapped one is uploaded.
        if (urls.size() >= 2 && m.fileUrl != null) {
            i.putStringArrayListExtra(FullscreenImageActivity.EXTRA_URLS, urls);
            i.putStringArrayListExtra(FullscreenImageActivity.EXTRA_NAMES, names);
            i.putStringArrayListExtra(FullscreenImageActivity.EXTRA_THUMBS, thumbs);
            i.putExtra(FullscreenImageActivity.EXTRA_INDEX, index);
        }
        startActivity(i);
    }

    /** нажатие на вложение строки — голосовое, видео, кружок или файл. */
    static void onAttachmentClick(ChatActivity a, String url, boolean mine, String name,
                                   ImageView icon, TextView label, String kind, View v) {
        // Null URL does nothing.
        if (url == null) return;
        // The message id is found by URL and is 0 when no row matches.
        ApiClient.MessageDto m = a.rowByUrl(url);
        int mid = m != null ? m.id : 0;
        switch (kind) {
            case "voice":
                a.toggleVoice(mid, url, 0);
                break;
            case "circle": {
                Intent i = new Intent(a, CirclePlayerActivity.class);
                i.putExtra(CirclePlayerActivity.EXTRA_URL, url);
                a.startActivity(i);
                break;
            }
            case "video":
                a.openVideo(mid, url, name);
                break;
            default:
                // Unsent local files are not opened.
                if (url.startsWith("file:")) return;
                FileOpener.downloadAndOpen(a, mid, url, FileOpener.displayName(url, name), false);
                break;
        }
    }

    ApiClient.MessageDto rowByUrl(String url) {
        // Returns the first row whose URL matches.
        for (ApiClient.MessageDto m : rows) if (url.equals(urlOf(m))) return m;
        return null;
    }

    /** Видео: размер узнаём заранее, чтобы плеер мог сначала скачать короткое целиком. */
    void openVideo(int mid, String url, String name) {
        // Unsent local videos are not played.
        if (url.startsWith("file:")) return;
        io.execute(() -> {
            // The size is fetched on io, then the player starts on main.
            long size = VideoCache.sizeOf(url);
            main.post(() -> {
                Intent i = new Intent(this, VideoPlayerActivity.class);
                i.putExtra(VideoPlayerActivity.EXTRA_URL, url);
                i.putExtra(VideoPlayerActivity.EXTRA_NAME, name);
                i.putExtra("video_msg_id", mid);
                i.putExtra("video_size", size);
                startActivity(i);
            });
        });
    }

    // ─── Голосовые: запись ──────────────────────────────────────────────

    MediaRecorder recorder;
    /**
     * Output file of the current recording; null when not recording.
     */
    File recFile;
    /**
     * Start of recording in uptime ms; the timer and the minimum length use it.
     */
    long recStart;
    final Runnable recTick = new Runnable() {
        @Override public void run() {
            // The tick stops by itself once the recorder is gone.
            if (recorder == null) return;
            ((TextView) findViewById(R.id.chat_rec_timer)).setText(
                    formatDuration((int) ((SystemClock.uptimeMillis() - recStart) / 1000)));
            // The timer refreshes every 500 ms.
            main.postDelayed(this, 500);
        }
    };

    void onMic() {
        // A second tap while recording stops and sends.
        if (recorder != null) { stopRecording(true); return; }
        withPerms(R.string.mic_permission_denied, this::startRecording, Manifest.permission.RECORD_AUDIO);
    }

    void startRecording() {
        // Playback stops first so the microphone does not record it.
        stopVoice();
        // The "voice_" prefix makes mediaKind classify the file as voice.
        recFile = new File(pending.dir(), "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC in MP4 at 48 kbps.
            r.setAudioEncodingBitRate(48000);
            r.setOutputFile(recFile.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            // A failed start releases the recorder; recorder stays null so no strip or service
            // starts.
            r.release();
            Toast.makeText(this, R.string.voice_send_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        recorder = r;
        recStart = SystemClock.uptimeMillis();
        findViewById(R.id.chat_rec_strip).setVisibility(View.VISIBLE);
        Intent back = new Intent(this, ChatActivity.class);
        back.putExtra("kind", kind).putExtra("id", peerId).putExtra("title", title);
        // The service gets an intent back into this chat.
        VoiceRecordService.start(this, back);
        recTick.run();
    }

    void stopRecording(boolean send) {
        MediaRecorder r = recorder;
        if (r == null) return;
        recorder = null;
        // stop can throw for a very short recording; release still runs.
        try { r.stop(); } catch (Exception ignored) { }
        r.release();
        VoiceRecordService.stop(this);
        findViewById(R.id.chat_rec_strip).setVisibility(View.GONE);
        long ms = SystemClock.uptimeMillis() - recStart;
        File f = recFile;
        recFile = null;
        // Cancel, under 1000 ms, or a missing or empty file deletes the recording; the toast shows
        // only when sending was asked.
        if (!send || ms < 1000 || !f.exists() || f.length() == 0) {
            if (send) Toast.makeText(this, R.string.voice_too_short, Toast.LENGTH_SHORT).show();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            return;
        }
        // Sent as voice with audio/mp4.
        sendFile(f, f.getName(), "audio/mp4", "voice", null, 0, 0);
    }

    // ─── Голосовые: прослушивание ───────────────────────────────────────

    MediaPlayer player;
    String playingUrl;
    int playingMid;
    /**
     * Ids heard to the end in this screen, so auto-play skips them.
     */
    final Set<Integer> heard = new HashSet<>();
    VoiceEar voiceEar;

    void toggleVoice(int mid, String url, int fromMs) {
        // The same URL with no seek toggles pause and resume; pausing saves the position.
        if (url.equals(playingUrl) && player != null && fromMs == 0) {
            try {
                if (player.isPlaying()) { player.pause(); saveVoicePos(); } else { player.start(); VoicePlayback.apply(this, player); }
            } catch (Exception ignored) { }
            adapter.notifyDataSetChanged();
            return;
        }
        stopVoice();
        MediaPlayer p = new MediaPlayer();
        playingUrl = url;
        playingMid = mid;
        player = p;
        // An explicit position wins; otherwise the saved position for this message is used.
        final int start = fromMs > 0 ? fromMs : VoicePlayback.pos(this, me, mid);
        try {
            // Headers from MediaAuth go with the request.
            p.setDataSource(this, Uri.parse(url), MediaAuth.headers(url));
            p.setOnPreparedListener(mp -> {
                // A newer player replaced this one while it was preparing, so its prepare is
                // ignored.
                if (player != mp) return;
                if (start > 0) mp.seekTo(start);
                mp.start();
                VoicePlayback.apply(this, mp);
                voiceEar.start();
                adapter.notifyDataSetChanged();
            });
            p.setOnCompletionListener(mp -> onVoiceDone(mid));
            // Any playback error stops and clears the player.
            p.setOnErrorListener((mp, w, e) -> { stopVoice(); return true; });
            p.prepareAsync();
        } catch (Exception e) {
            stopVoice();
            Toast.makeText(this, "Не удалось воспроизвести", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
    }

    void saveVoicePos() {
        // Position and duration are saved per user and message; errors are ignored.
        try { VoicePlayback.save(this, me, playingMid, player.getCurrentPosition(), player.getDuration()); } catch (Exception ignored) { }
    }

    void stopVoice() {
        if (player != null) {
            // The position is saved before release, so playback can resume there.
            saveVoicePos();
            try { player.release(); } catch (Exception ignored) { }
        }
        player = null;
        playingUrl = null;
        if (voiceEar != null) voiceEar.stop();
    }

    /** Дослушали: следующее непрослушанное чужое голосовое играет само. */
    void onVoiceDone(int mid) {
        // A finished message forgets its saved position and is marked heard.
        VoicePlayback.clear(this, me, mid);
        heard.add(mid);
        player.release();
        player = null;
        playingUrl = null;
        int idx = indexOfId(mid);
        ApiClient.MessageDto cur = idx >= 0 ? rows.get(idx) : null;
        // Only the very next row is considered for auto-play.
        ApiClient.MessageDto next = idx >= 0 && idx + 1 < rows.size() ? rows.get(idx + 1) : null;
        // VoiceChain decides from the row being voice, own or not, heard or not, and the two
        // timestamps.
        if (cur != null && next != null && VoiceChain.canAdvance("voice".equals(mediaKind(next)), next.senderId == me,
                heard.contains(next.id), timeMs(cur), timeMs(next))) {
            toggleVoice(next.id, urlOf(next), 0);
            return;
        }
        voiceEar.stop();
        adapter.notifyDataSetChanged();
    }

    static long timeMs(ApiClient.MessageDto m) {
        // -1 when the timestamp does not parse.
        Date d = parseServerTime(m.timestamp);
        return d == null ? -1 : d.getTime();
    }

    @Override
    public void cycleVoiceRate() {
        VoicePlayback.cycle(this);
        // A playing voice takes the new rate at once.
        if (player != null) VoicePlayback.apply(this, player);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void resumeVoice(int mid, String vUrl) {
        // A positive saved position forces a fresh player that seeks there.
        toggleVoice(mid, vUrl, VoicePlayback.pos(this, me, mid));
    }

    @Override
    public void onEarChanged(boolean near) { }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // У уха экран не должен нажиматься щекой.
        if (voiceEar != null && voiceEar.blockTouches()) return true;
        return super.dispatchTouchEvent(ev);
    }

    // ─── Кружки ─────────────────────────────────────────────────────────

    void onCircle() {
        // Circles need both camera and microphone.
        withPerms(R.string.camera_permission_denied, this::openCircleDialog,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    void openCircleDialog() {
        // Playback stops before recording.
        stopVoice();
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_circle_record, null);
        TextureView preview = v.findViewById(R.id.circle_record_preview);
        TextView timer = v.findViewById(R.id.circle_record_timer);
        TextView hint = v.findViewById(R.id.circle_record_hint);
        CircleRecorder rec = new CircleRecorder();
        AlertDialog d = new AlertDialog.Builder(AppTheme.popupContext(this)).setView(v).create();
        // One-element array so the callbacks can set the start time; 0 means recording never
        // began.
        final long[] started = { 0 };
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!rec.isRecording()) return;
                // Updates every 500 ms while recording.
                timer.setText(formatDuration((int) ((SystemClock.uptimeMillis() - started[0]) / 1000)));
                main.postDelayed(this, 500);
            }
        };
        CircleRecorder.Callback cb = new CircleRecorder.Callback() {
            @Override public void onStarted(File file, boolean webm) { started[0] = SystemClock.uptimeMillis(); tick.run(); }
            @Override public void onError(String message) { hint.setText(R.string.circle_send_failed); }
        };
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // Recording starts only once the preview surface exists.
                rec.setPreviewTexture(st);
                rec.start(ChatActivity.this, pending.dir(), cb);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
            // A destroyed surface cancels the recording.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { rec.cancel(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
        v.findViewById(R.id.circle_record_cancel).setOnClickListener(x -> { rec.cancel(); d.dismiss(); });
        v.findViewById(R.id.circle_record_send).setOnClickListener(x -> {
            // Length is measured before stop.
            long ms = SystemClock.uptimeMillis() - started[0];
            boolean webm = rec.isWebm();
            File f = rec.stop();
            d.dismiss();
            // Never started, missing file, or under 1000 ms deletes the file and shows a toast.
            if (f == null || !f.exists() || started[0] == 0 || ms < 1000) {
                Toast.makeText(this, R.string.circle_too_short, Toast.LENGTH_SHORT).show();
                if (f != null) //noinspection ResultOfMethodCallIgnored
                    f.delete();
                return;
            }
            sendFile(f, f.getName(), webm ? "video/webm" : "video/mp4", "circle", null, 0, 0);
        });
        // Any dismissal releases the recorder quietly, whichever button closed it.
        d.setOnDismissListener(x -> rec.releaseQuiet());
        d.show();
    }

    // ─── Действия с сообщением ──────────────────────────────────────────

    static final String[] REACTIONS = { "👍", "❤️", "😂", "😮", "😢", "🙏" };

    void onRowLongPress(ApiClient.MessageDto m) {
        // Unsent rows get the retry menu instead.
        if (m.pendingId != null) { onPendingTap(m); return; }
        boolean mine = m.senderId == me;
        // Reply and reaction need write access.
        boolean write = canWrite && !blocked && !kidAsk;
        List<String> acts = new ArrayList<>();
        List<Runnable> run = new ArrayList<>();
        if (write) { acts.add(getString(R.string.msg_action_reply)); run.add(() -> setReply(m)); }
        if (m.content != null && !m.content.isEmpty()) { acts.add(getString(R.string.msg_action_copy)); run.add(() -> copy(m)); }
        if (write) { acts.add("Реакция…"); run.add(() -> pickReaction(m)); }
        // Only own text-only messages, without file or poll, can be edited.
        if (mine && m.fileUrl == null && m.poll == null && m.content != null) {
            acts.add(getString(R.string.msg_action_edit)); run.add(() -> editMessage(m));
        }
        acts.add(getString(R.string.msg_action_forward)); run.add(() -> forward(m));
        acts.add(getString(m.needsReply ? R.string.msg_action_needs_reply_off : R.string.msg_action_needs_reply_on));
        run.add(() -> needsReply(m));
        acts.add("В избранное"); run.add(() -> addFavorite(m));
        acts.add("Напомнить"); run.add(() -> Reminders.showSheet(this, m, senderName(m), snippet(m)));
        if (!isGroup() && !mine) {
            ApiClient.UserDto u = peerUser;
            if (u != null) { acts.add("Профиль"); run.add(() -> Ui.showUserProfile(this, u, null)); }
        }
        // Own messages, or any message when the group allows deletion.
        if (mine || (group != null && group.canDelete)) {
            acts.add(getString(R.string.msg_action_delete)); run.add(() -> confirmDelete(m));
        }
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setItems(acts.toArray(new String[0]), (d, w) -> run.get(w).run())
                .show();
    }

    void copy(ApiClient.MessageDto m) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("message", Fmt.strip(m.content)));
            Toast.makeText(this, R.string.msg_copied, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.msg_copy_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Запрос в фоне; при успехе — done на главном, при сбое — тост. */
    void bg(ApiCallV call, Runnable done, int failRes) {
        // Runs the call on io; success runs done on main unless the screen is finishing, failure
        // shows failRes.
        io.execute(() -> {
            try {
                call.run();
                main.post(() -> { if (!isFinishing() && done != null) done.run(); });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, failRes, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Background call that may throw; used by bg.
     */
    interface ApiCallV { void run() throws Exception; }

    void pickReaction(ApiClient.MessageDto m) {
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setItems(REACTIONS, (d, w) -> {
                    String e = REACTIONS[w];
                    // Filled on io and read on main after the post.
                    List<ApiClient.MessageDto> got = new ArrayList<>();
                    bg(() -> {
                        api.toggleReaction(token, m.id, e);
                        // Переключатель мог и снять реакцию: берём сообщение с сервера, не ждём сокета.
                        got.addAll(isGroup() ? api.getGroupMessages(token, peerId, 1, m.id + 1) : api.getMessages(token, peerId, 1, m.id + 1));
                    }, () -> {
                        // Asking for one message before m.id + 1 returns m itself if it still
                        // exists; the id check guards against getting an older one.
                        if (!got.isEmpty() && got.get(0).id == m.id) m.reactions = got.get(0).reactions;
                        adapter.notifyDataSetChanged();
                    }, R.string.msg_reaction_failed);
                })
                .show();
    }

    void editMessage(ApiClient.MessageDto m) {
        EditText e = Ui.input(this, "", UiPrefs.isLargeText(this));
        e.setSingleLine(false);
        e.setText(m.content);
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle(R.string.msg_edit_title)
                .setView(e)
                .setPositiveButton(R.string.msg_edit_save, (d, w) -> {
                    String t = e.getText().toString().trim();
                    // Empty or unchanged text is not sent.
                    if (t.isEmpty() || t.equals(m.content)) return;
                    bg(() -> api.editMessage(token, m.id, t), () -> {
                        m.content = t;
                        m.edited = true;
                        adapter.notifyDataSetChanged();
                    }, R.string.msg_edit_failed);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void confirmDelete(ApiClient.MessageDto m) {
        AlertDialog d = new AlertDialog.Builder(AppTheme.popupContext(this))
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.msg_delete_yes, (x, w) -> bg(() -> api.deleteMessage(token, m.id), () -> {
                    Reminders.forget(m.id);
                    rows.remove(m);
                    adapter.notifyDataSetChanged();
                }, R.string.msg_delete_failed))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Dialog buttons styled with the destructive flag set.
        Ui.dialogButtons(d, true);
    }

    void needsReply(ApiClient.MessageDto m) {
        // Toggles the flag and updates the row only after the server confirms.
        boolean on = !m.needsReply;
        bg(() -> api.setNeedsReply(token, m.id, on), () -> {
            m.needsReply = on;
            adapter.notifyDataSetChanged();
        }, R.string.msg_needs_reply_failed);
    }

    void addFavorite(ApiClient.MessageDto m) {
        // Posts the message id to favourites; the result only shows a toast.
        SiteExtras.call(this, (a, t) -> a.callJson(t, "POST", "/favorites",
                new JSONObject().put("message_id", m.id)),
                r -> SiteExtras.toast(this, "Добавлено в избранное"), "Не удалось добавить в избранное");
    }

    /** Переслать: выбор чата из групп и контактов. */
    void forward(ApiClient.MessageDto m) {
        io.execute(() -> {
            List<String> names = new ArrayList<>();
            List<int[]> targets = new ArrayList<>();
            try {
                // Groups come first; a failure here shows an error and no dialog.
                for (ApiClient.GroupDto g : api.getGroups(token)) {
                    names.add("👥 " + (FavSlot.isFavGroup(this, "group", g.id) ? ChatActions.SAVED_NAME : g.name));
                    // Targets are user id and group id pairs with the unused one 0.
                    targets.add(new int[] { 0, g.id });
                }
                // Contacts failing leaves group targets.
                try {
                    for (ApiClient.UserDto u : api.getContacts(token)) {
                        if (u.id == me) continue;
                        names.add(u.displayName());
                        targets.add(new int[] { u.id, 0 });
                    }
                } catch (Exception e) {
                    // Без контактов — хотя бы в группы.
                }
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, R.string.msg_forward_failed, Toast.LENGTH_SHORT).show());
                return;
            }
            main.post(() -> {
                if (isFinishing()) return;
                new AlertDialog.Builder(AppTheme.popupContext(this))
                        .setTitle(R.string.msg_forward_title)
                        .setItems(names.toArray(new String[0]), (d, w) -> {
                            int[] t = targets.get(w);
                            bg(() -> api.forwardMessage(token, m.id, t[0] > 0 ? t[0] : null, t[1] > 0 ? t[1] : null),
                                    () -> {
                                        Toast.makeText(this, R.string.msg_forwarded, Toast.LENGTH_SHORT).show();
                                        // A forward into the open chat reloads its tail.
                                        if (t[1] > 0 ? isGroup() && t[1] == peerId : !isGroup() && t[0] == peerId) loadLatest();
                                    }, R.string.msg_forward_failed);
                        })
                        .show();
            });
        });
    }

    // ─── Меню шапки ─────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time, so labels follow current state.
        menu.clear();
        boolean pinned = ChatActions.isPinned(this, kind, peerId);
        menu.add(0, 1, 0, "Поиск");
        menu.add(0, 2, 0, pinned ? "Открепить" : "Закрепить");
        menu.add(0, 3, 0, ChatActions.isMuted(this, kind, peerId) ? "Включить звук" : "Без звука");
        if (!isGroup()) {
            menu.add(0, 4, 0, ChatActions.cachedBlocks(this).mine.contains(peerId) ? "Разблокировать" : "Заблокировать");
        } else {
            menu.add(0, 5, 0, "Участники");
            ApiClient.GroupDto g = group;
            // Rename and photo only for the creator or an admin.
            if (g != null && (g.createdBy == me || g.iAmAdmin)) {
                menu.add(0, 6, 0, "Название и описание");
                menu.add(0, 7, 0, "Фото группы");
            }
        }
        menu.add(0, 8, 0, "Опрос");
        menu.add(0, 9, 0, "Оформление чата");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt before every showing, so pin, mute, and block labels are current.
        return onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: openSearch(); return true;
            case 2:
                Toast.makeText(this, ChatActions.togglePin(this, kind, peerId) ? "Чат закреплён" : "Чат откреплён",
                        Toast.LENGTH_SHORT).show();
                return true;
            case 3: ChatActions.setMuted(this, kind, peerId, !ChatActions.isMuted(this, kind, peerId)); return true;
            case 4:
                // The current block state is passed; applyBlocks repaints once it changes.
                ChatActions.toggleBlock(this, peerId, ChatActions.cachedBlocks(this).mine.contains(peerId),
                        now -> applyBlocks(ChatActions.cachedBlocks(this)));
                return true;
            case 5: showMembers(); return true;
            case 6: editGroup(); return true;
            case 7: pickGroupPhoto.launch("image/*"); return true;
            case 8: openPollDialog(); return true;
            case 9: chatBg.openSheet(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    // ─── Поиск по чату ──────────────────────────────────────────────────

    AlertDialog searchDialog;
    /**
     * Shows recent queries until a search returns results.
     */
    ArrayAdapter<String> searchAdapter;
    final List<ApiClient.MessageDto> found = new ArrayList<>();
    /**
     * Cursor for the next page; null when there are no more.
     */
    Integer searchNext;
    String searchQ;
    /**
     * Each new search increments it; pages for an older search are dropped.
     */
    int searchSeq;
    /**
     * Prevents a second page request while one is running.
     */
    boolean searchBusy;

    void openSearch() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, 0);
        EditText q = Ui.input(this, "Поиск по сообщениям", UiPrefs.isLargeText(this));
        q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        col.addView(q);
        ListView res = new ListView(this);
        found.clear();
        List<String> recents = SearchRecents.load(this);
        // Recents are copied into a fresh list for the adapter.
        searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(recents));
        res.setAdapter(searchAdapter);
        col.addView(res, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 320)));
        res.setOnItemClickListener((pa, v, pos, id) -> {
            // The "nothing found" line does nothing; a recent query reruns; a result closes the
            // dialog and jumps to it.
            if (found.isEmpty() && "Ничего не найдено".equals(searchAdapter.getItem(pos))) return;
            if (found.isEmpty()) { q.setText(searchAdapter.getItem(pos)); runSearch(q.getText().toString(), false); return; }
            ApiClient.MessageDto m = found.get(pos);
            searchDialog.dismiss();
            jumpTo(m.id);
        });
        res.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) { }
            @Override public void onScroll(AbsListView v, int first, int vis, int total) {
                // Reaching the end loads the next page when one exists.
                if (!found.isEmpty() && first + vis >= total && searchNext != null && !searchBusy) runSearch(searchQ, true);
            }
        });
        q.setOnEditorActionListener((v, a, e) -> { runSearch(q.getText().toString(), false); return true; });
        searchDialog = new AlertDialog.Builder(AppTheme.popupContext(this))
                .setView(col)
                .setPositiveButton("Найти", null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The positive button gets its own listener, so it searches without closing the dialog.
        searchDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> runSearch(q.getText().toString(), false));
    }

    void runSearch(String q, boolean more) {
        // A normalised empty query does nothing.
        String qn = ChatActions.norm(q);
        if (qn.isEmpty()) return;
        if (!more) {
            SearchRecents.add(this, q.trim());
            searchNext = null;
        }
        searchQ = q;
        searchBusy = true;
        // Paging keeps the same sequence; a new search increments it.
        final int seq = more ? searchSeq : ++searchSeq;
        final Integer before = more ? searchNext : null;
        final String scope = kind;
        final int peer = peerId;
        io.execute(() -> {
            List<ApiClient.MessageDto> out = new ArrayList<>();
            Integer next = null;
            try {
                // 50 results per request across all chats of this kind.
                JSONObject r = api.searchMessages(token, qn, scope, null, before, 50);
                JSONArray items = r.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // Сервер ищет по всем чатам этого вида; здесь — только этот чат.
                    if (o.optInt("chat_id") == peer) out.add(api.parseMessageJson(o));
                    // The cursor is the last item's id, even from another chat.
                    next = o.optInt("id");
                }
                // No more pages on the server clears the cursor.
                if (!r.optBoolean("has_more")) next = null;
            } catch (Exception e) {
                main.post(() -> { searchBusy = false; Toast.makeText(this, "Поиск не удался", Toast.LENGTH_SHORT).show(); });
                return;
            }
            main.post(new ChatSearchPage(this, out, more, q, scope, next, seq));
        });
    }

    /** пришла страница результатов поиска. */
    static void onSearchPage(ChatActivity a, List<ApiClient.MessageDto> list, boolean more, String q, String scope,
                              Integer next, int seq) {
        a.searchBusy = false;
        // Stale or closed-dialog pages are dropped after clearing busy.
        if (seq != a.searchSeq || a.searchDialog == null || !a.searchDialog.isShowing()) return;
        if (!more) { a.found.clear(); a.searchAdapter.clear(); }
        for (ApiClient.MessageDto m : list) {
            a.found.add(m);
            a.searchAdapter.add(a.timeOf(m) + "  " + a.senderName(m) + ": " + snippet(m));
        }
        a.searchNext = next;
        // Страница без находок этого чата: листаем дальше, пока у сервера есть ещё.
        if (a.found.isEmpty() && next != null) { a.runSearch(q, true); return; }
        // Shown when no results came from this chat.
        if (a.found.isEmpty()) a.searchAdapter.add("Ничего не найдено");
        a.searchAdapter.notifyDataSetChanged();
    }

    // ─── Опросы ─────────────────────────────────────────────────────────

    void openPollDialog() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, 0);
        boolean big = UiPrefs.isLargeText(this);
        EditText question = Ui.input(this, "Вопрос", big);
        col.addView(question);
        List<EditText> options = new ArrayList<>();
        LinearLayout opts = new LinearLayout(this);
        opts.setOrientation(LinearLayout.VERTICAL);
        col.addView(opts);
        Runnable addOpt = () -> {
            // Placeholder labels count from 1.
            EditText e = Ui.input(this, "Вариант " + (options.size() + 1), big);
            options.add(e);
            opts.addView(e);
        };
        // Starts with two options.
        addOpt.run();
        addOpt.run();
        TextView more = Ui.text(this, "+ вариант", 15, R.color.theme_text, true);
        more.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        // At most 10 options.
        more.setOnClickListener(v -> { if (options.size() < 10) addOpt.run(); });
        col.addView(more);
        RadioButton multi = new RadioButton(this);
        multi.setText("Можно выбрать несколько");
        multi.setTextColor(AppTheme.text(this));
        // RadioButton сам не снимается; tag — состояние до тапа, второй тап снимает отметку.
        multi.setOnClickListener(v -> { multi.setChecked(v.getTag() == null); v.setTag(multi.isChecked() ? Boolean.TRUE : null); });
        col.addView(multi);
        AlertDialog d = new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle("Новый опрос")
                .setView(col)
                .setPositiveButton("Создать", null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Custom listener, so invalid input keeps the dialog open.
        d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new ChatPollCreateClick(this, question, options, multi, d));
    }

    /** «Создать» в диалоге опроса. */
    static void onPollCreate(ChatActivity a, EditText question, List<EditText> options, RadioButton multi,
                              AlertDialog d, View v) {
        String q = question.getText().toString().trim();
        JSONArray opts = new JSONArray();
        for (EditText o : options) {
            // Blank options are skipped.
            String s = o.getText().toString().trim();
            if (!s.isEmpty()) opts.put(s);
        }
        // A question and at least two options are required.
        if (q.isEmpty() || opts.length() < 2) {
            Toast.makeText(a, "Нужны вопрос и хотя бы два варианта", Toast.LENGTH_SHORT).show();
            return;
        }
        d.dismiss();
        final boolean grp = a.isGroup();
        final int peer = a.peerId;
        final boolean many = multi.isChecked();
        // The poll is created by a direct POST to /messages.
        SiteExtras.call(a, (api, t) -> {
            JSONObject body = new JSONObject()
                    .put(grp ? "group_id" : "receiver_id", peer)
                    .put("content", q)
                    .put("file_name", "__poll__")
                    .put("poll", new JSONObject().put("question", q).put("options", opts).put("multiple", many));
            return api.callJson(t, "POST", "/messages", body);
        }, r -> {
            ApiClient.MessageDto m = a.api.parseMessageJson(r);
            // Inserted only if the socket has not delivered it yet and it belongs to this chat.
            if (a.indexOfId(m.id) < 0 && a.inThisChat(m)) {
                a.rows.add(a.pendingStart(), m);
                a.adapter.notifyDataSetChanged();
                a.scrollToBottom();
            }
        }, "Не удалось создать опрос");
    }

    /** Вопрос и варианты опроса в пузыре. */
    void bindPoll(View row, ApiClient.MessageDto m, int fg) {
        LinearLayout bubble = (LinearLayout) ((ViewGroup) row).getChildAt(0);
        View old = bubble.findViewWithTag(POLL_TAG);
        // A recycled row's old poll box is removed first.
        if (old != null) bubble.removeView(old);
        if (m.poll == null) return;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(POLL_TAG);
        // Message id stored on the box.
        box.setTag(R.id.tag_poll_view, m.id);
        TextView q = new TextView(this);
        q.setText("📊 " + m.poll.optString("question", m.content != null ? m.content : ""));
        q.setTextColor(fg);
        q.setTypeface(AppTheme.font(this, android.graphics.Typeface.BOLD));
        box.addView(q);
        JSONArray opts = m.poll.optJSONArray("options");
        for (int i = 0; opts != null && i < opts.length(); i++) {
            Object o = opts.opt(i);
            // Options may be objects with text and votes, or plain values.
            String text = o instanceof JSONObject ? ((JSONObject) o).optString("text") : String.valueOf(o);
            int votes = o instanceof JSONObject ? ((JSONObject) o).optInt("votes", 0) : 0;
            TextView t = new TextView(this);
            t.setText("○ " + text + (votes > 0 ? "  · " + votes : ""));
            t.setTextColor(fg);
            t.setPadding(0, Ui.dp(this, 4), 0, 0);
            box.addView(t);
        }
        // Index 1 places the box right after the bubble's first child.
        bubble.addView(box, 1, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); // its own width: a matched one is squeezed to the time
    }

    static final String POLL_TAG = "poll";

    // ─── Группа: участники, название, фото ──────────────────────────────

    void showMembers() {
        ApiClient.GroupDto g = group;
        if (g == null) return;
        String[] names = new String[g.members.size()];
        for (int i = 0; i < names.length; i++) {
            ApiClient.UserDto u = g.members.get(i);
            // Labels mark the owner and admins.
            names[i] = u.displayName() + (u.id == g.createdBy ? " · владелец" : g.adminIds.contains(u.id) ? " · админ" : "");
        }
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle(members(names.length))
                .setItems(names, (d, w) -> memberMenu(g, g.members.get(w), w))
                .show();
    }

    void memberMenu(ApiClient.GroupDto g, ApiClient.UserDto u, int pos) {
        boolean owner = g.createdBy == me;
        List<String> items = new ArrayList<>();
        // No personal message to oneself.
        if (u.id != me) items.add("Написать лично");
        items.add("Профиль");
        // Only the owner can transfer ownership, and not to self.
        if (owner && u.id != me) items.add("Передать владение");
        String[] arr = items.toArray(new String[0]);
        new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle(u.displayName())
                .setItems(arr, new ChatMemberAction(this, arr, g, u, owner, pos))
                .show();
    }

    /** действие над участником группы. */
    static void onMemberAction(ChatActivity a, String[] items, ApiClient.GroupDto g,
                                ApiClient.UserDto u, boolean owner, int pos,
                                DialogInterface d, int which) {
        // Actions are matched by their label; anything else is the ownership transfer.
        switch (items[which]) {
            case "Написать лично":
                ChatActions.openPersonal(a, u);
                break;
            case "Профиль":
                Ui.showUserProfile(a, u, () -> ChatActions.openPersonal(a, u));
                break;
            default:
                // Re-checked before the transfer dialog.
                if (!owner) return;
                AlertDialog c = new AlertDialog.Builder(AppTheme.popupContext(a))
                        .setMessage("Передать владение группой «" + g.name + "» пользователю " + u.displayName() + "?")
                        .setPositiveButton("Передать", (x, w) -> SiteExtras.call(a,
                                (api, t) -> api.transferGroupOwner(t, g.id, u.id),
                                r -> {
                                    // Local owner is updated, then the header reloads.
                                    g.createdBy = u.id;
                                    SiteExtras.toast(a, "Владелец группы — " + u.displayName());
                                    a.loadHeader();
                                }, "Не удалось передать владение"))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                Ui.dialogButtons(c, true);
                break;
        }
    }

    void editGroup() {
        ApiClient.GroupDto g = group;
        if (g == null) return;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, 0);
        boolean big = UiPrefs.isLargeText(this);
        EditText name = Ui.input(this, "Название", big);
        name.setText(g.name);
        EditText about = Ui.input(this, "Описание", big);
        about.setText(g.description);
        col.addView(name);
        col.addView(about);
        // One-element array so the checkbox listener can change it.
        int[] adminsOnly = { g.adminsOnly ? 1 : 0 };
        CheckBox cb = new CheckBox(this);
        cb.setText("Писать могут только администраторы");
        cb.setTextColor(AppTheme.text(this));
        cb.setChecked(g.adminsOnly);
        cb.setOnCheckedChangeListener((b, on) -> adminsOnly[0] = on ? 1 : 0);
        col.addView(cb);
        AlertDialog d = new AlertDialog.Builder(AppTheme.popupContext(this))
                .setTitle("Группа")
                .setView(col)
                .setPositiveButton(R.string.msg_edit_save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new ChatGroupSaveClick(this, adminsOnly, name, about, d));
    }

    /** «Сохранить» в диалоге группы (название, описание, кто пишет). */
    static void onGroupSave(ChatActivity a, int[] adminsOnly, EditText name, EditText about,
                             AlertDialog d, View v) {
        String n = name.getText().toString().trim();
        // An empty name shows an error and keeps the dialog open.
        if (n.isEmpty()) { name.setError("Введите название"); return; }
        String desc = about.getText().toString().trim();
        final int gid = a.peerId;
        d.dismiss();
        // Saves name, description, and the admin-only flag, then reloads the header.
        SiteExtras.call(a, (api, t) -> api.callJson(t, "POST", "/groups/" + gid,
                new JSONObject().put("name", n).put("description", desc).put("admins_only_messages", adminsOnly[0] == 1)),
                r -> a.loadHeader(), "Не удалось сохранить");
    }

    void uploadGroupPhoto(Uri uri) {
        if (uri == null) return;
        final int gid = peerId;
        io.execute(() -> {
            try {
                byte[] raw;
                try (InputStream in = getContentResolver().openInputStream(uri)) { raw = readAll(in); }
                String mime = getContentResolver().getType(uri);
                // When shrinkImage returns null, the raw bytes are sent with the original name and
                // type.
                byte[] small = ProfileActivity.shrinkImage(raw, mime, 1024, 300 * 1024);
                ApiClient.GroupDto g = small != null
                        ? api.uploadGroupAvatar(token, gid, small, "avatar.jpg", "image/jpeg")
                        : api.uploadGroupAvatar(token, gid, raw, displayName(uri), mime);
                main.post(() -> {
                    // Ignored if the chat changed.
                    if (gid != peerId) return;
                    avatar = g.avatarUrl;
                    paintHeader();
                    Toast.makeText(this, "Фото группы обновлено", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, "Не удалось загрузить фото", Toast.LENGTH_SHORT).show());
            }
        });
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ─── Быстрые ответы ─────────────────────────────────────────────────

    int chipsVersion = -1;
    /**
     * Id of the message the chips were built for.
     */
    int chipsFor;

    /** Последнее сообщение собеседника — вопрос: над полем ввода кнопки-ответы. */
    void maybeChips() {
        LinearLayout bar = findViewById(R.id.chat_qr_chips);
        ApiClient.MessageDto last = null;
        for (ApiClient.MessageDto m : rows) if (m.id > 0) last = m;
        // Shows chips when the last server row is from someone else and ends with "?".
        boolean question = last != null && last.senderId != me && last.content != null
                && last.content.trim().endsWith("?");
        // If quick replies are off, maybeAsk may offer them and call back here.
        if (question && !QuickReplies.enabled(this)) QuickReplies.maybeAsk(this, this::maybeChips);
        boolean show = question && QuickReplies.enabled(this) && composerWrap.getVisibility() == View.VISIBLE;
        ((View) bar.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
        // Chips are rebuilt only when the list version or the question changed.
        if (!show || (chipsVersion == QuickReplies.version && chipsFor == last.id)) return;
        chipsVersion = QuickReplies.version;
        chipsFor = last.id;
        bar.removeAllViews();
        for (String s : QuickReplies.items(this)) {
            TextView chip = Ui.text(this, s, UiPrefs.isLargeText(this) ? 17 : 15, R.color.theme_text, false);
            chip.setBackground(ThemeChrome.pill(this, AppTheme.accentSoft(this), 16f));
            int p = Ui.dp(this, 12);
            chip.setPadding(p, Ui.dp(this, 7), p, Ui.dp(this, 7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.setMarginEnd(Ui.dp(this, 6));
            chip.setOnClickListener(v -> {
                PendingSends.Item it = newItem();
                it.text = s;
                ((View) bar.getParent()).setVisibility(View.GONE);
                queue(it);
            });
            bar.addView(chip, lp);
        }
    }

    // ─── Оформление чата ────────────────────────────────────────────────

    ChatBg chatBg;

    final ChatBg.Host bgHost = new ChatBg.Host() {
        // Methods read the fields when called, so ChatBg always sees the current chat.
        @Override public String kind() { return kind; }
        @Override public int peerId() { return peerId; }
        @Override public String title() { return title; }
        @Override public String token() { return token; }
    };

    // ─── Общие статические помощники ────────────────────────────────────

    private static final Pattern TS = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Время сервера (ISO 8601) → Date. Z и смещения, с долями секунды и без; без зоны — UTC.
     * null для null и нераспознанного.
     */
    static Date parseServerTime(String s) {
        if (s == null) return null;
        Matcher m = TS.matcher(s.trim());
        // Anything not matching the pattern returns null.
        if (!m.matches()) return null;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.clear();
        // Calendar months are 0-based.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        String frac = m.group(7);
        // Fractions are padded and cut to 3 digits: "5" gives 500 ms, "123456" gives 123.
        if (frac != null) c.set(Calendar.MILLISECOND, Integer.parseInt((frac + "00").substring(0, 3)));
        long ms = c.getTimeInMillis();
        String z = m.group(8);
        if (z != null && !z.equalsIgnoreCase("Z")) {
            String d = z.substring(1).replace(":", "");
            // "+03:00" gives 180 minutes, "-05:30" gives 330, "+03" gives 180.
            int off = Integer.parseInt(d.substring(0, 2)) * 60 + (d.length() >= 4 ? Integer.parseInt(d.substring(2, 4)) : 0);
            // The offset is subtracted to reach UTC: "+03:00" takes away 180 minutes, "-05:30"
            // adds 330.
            ms -= (z.charAt(0) == '-' ? -off : off) * 60000L;
        }
        return new Date(ms);
    }

    /** Адрес превью вложения для ImageLoader; локальные и пустые — как есть. */
    static String thumbUrl(String url) {
        // Null, empty, local, and URLs with a thumb parameter are returned as they are.
        if (url == null || url.isEmpty() || url.startsWith("local:") || url.startsWith("file:")
                || url.contains("thumb=")) return url;
        // Adds "?thumb=1", or "&thumb=1" when there is already a query.
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "thumb=1";
    }

    /** Длительность в секундах → «M:SS». */
    static String formatDuration(int seconds) {
        // Negative input becomes 0; 75 gives "1:15".
        int s = Math.max(0, seconds);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
