/*
 * Shows one group chat: the channel comes from the launching intent, either as serialized bytes or
 * as an id to fetch, and setChannel then hands one shared ChatDataSource to the loading view, the
 * composer and the adapter. The list is laid out in reverse, so an appended message scrolls to
 * position 0 and refreshes the single receipt line below it. showMessageMenu lays a popup over the
 * content view, and its forward and delete actions go through the data source or through
 * UserSelectActivity, whose results return in onActivityResult. A SendBird channel handler is
 * registered in initListeners and removed in onDestroy under the same key; it drives the typing
 * indicator and read receipts. Scroll offsets gathered during user scrolling keep the visible
 * messages steady when the list's height changes.
 */
package com.pi.revolution.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE
import androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.FileMessageType
import com.pi.revolution.core.messaging.utils.GroupChannelUtils
import com.pi.revolution.core.messaging.utils.fileType
import com.pi.revolution.core.messaging.utils.heardByUsers
import com.pi.revolution.core.messaging.utils.getUsersExtra
import com.pi.revolution.core.messaging.utils.isCurrentUserMessage
import com.pi.revolution.core.messaging.utils.sendMessageAsync
import com.pi.revolution.ui.GradientStatusBarActivity
import com.pi.revolution.ui.userselect.UserSelectActivity
import com.pi.revolution.utils.hideKeyboard
import com.pi.revolution.utils.toSimpleUser
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.android.synthetic.main.view_message_options_popup.view.*
import kotlinx.coroutines.launch
import timber.log.Timber

class ChatActivity : GradientStatusBarActivity() {
    companion object {
        /**
         * onActivityResult tells the forward round trip from the add-contact round trip by these
         * codes, and hands every other code to the composer.
         */
        private const val REQUEST_CODE_FORWARD_USERS = 90
        private const val REQUEST_CODE_ADD_CONTACT = 91

        /**
         * The same key is used to register channelUpdateListener and to remove it in onDestroy,
         * and that handler serves read receipts as well as typing.
         */
        private const val HANDLER_ID_CHANNEL_UPDATES = "handler.typing"

        /**
         * Holds the serialized channel bytes and is checked before EXTRA_CHANNEL_ID, which stays
         * public so a caller can start the screen with only a channel id.
         */
        private const val EXTRA_CHANNEL = "extra.channel"

        const val EXTRA_CHANNEL_ID = "extra.channel_id"

        /**
         * Passing the serialized channel lets initChannel build it locally, with no fetch by id.
         */
        fun startInstance(context: Context, channel: GroupChannel) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(EXTRA_CHANNEL, channel.serialize())
            context.startActivity(intent)
        }
    }

    /**
     * Both lateinit fields are set in onCreate before initListeners runs, because the listeners
     * read them.
     */
    private lateinit var adapter: ChatAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Stays null until setChannel runs, so menu actions that use dataSource?. do nothing before
     * the channel is known.
     */
    private var dataSource: ChatDataSource? = null

    /**
     * Running sum of dy, added only while the list is being dragged or is settling; no shown code
     * resets it. The layout-change listener uses it to decide how far it may scroll back.
     */
    var verticalScrollOffset: AtomicInteger = AtomicInteger(0)

    private var channel: GroupChannel? = null

    /**
     * Non-null exactly while the options popup is attached to the content view; back presses close
     * it first.
     */
    private var messageOptionsDialog: View? = null

    /**
     * Keeps the chosen message across the UserSelectActivity round trip. It is cleared after an OK
     * result, and any other result leaves it until the next forward replaces it.
     */
    private var forwardMessage: BaseMessage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        vMessageComposer.init(this)

        val adapter = ChatAdapter(this)
        adapter.setOnMessagesChangedListener(onMessagesChangedListener)

        rvMessages.adapter = adapter

        val layoutManager = LinearLayoutManager(this)
        layoutManager.stackFromEnd = true
        // With reverseLayout, position 0 sits at the bottom edge, so scrollToPosition(0) in
        // onMessageAppended shows that end.
        layoutManager.reverseLayout = true

        rvMessages.layoutManager = layoutManager

        this.adapter = adapter
        this.layoutManager = layoutManager

        // The handler is registered before any channel is loaded; onTypingStatusUpdated compares
        // against channel?.url, which is null until then, so early typing events are ignored.
        initListeners()

        // initChannel runs only after connectMessagingService returns inside the same coroutine,
        // so the fetch by id comes after the connect step.
        launch {
            connectMessagingService()
            initChannel()
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks the channel read on every return to the screen; setChannel does the same for the
        // first load.
        channel?.markAsRead()
    }

    override fun onDestroy() {
        super.onDestroy()
        SendBird.removeChannelHandler(HANDLER_ID_CHANNEL_UPDATES)
        rlLoading.onDestroy()
        vMessageComposer.onDestroy()

        // The listener is detached before the adapter is torn down, so the adapter no longer calls
        // back into this activity.
        adapter.setOnMessagesChangedListener(null)
        adapter.onDestroy()

        dataSource?.onDestroy()
    }

    override fun onBackPressed() {
        if (messageOptionsDialog != null) {
            dismissMessageOptionsDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_FORWARD_USERS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Forwarding needs both the stored message and the selected users; if either
                    // is missing, nothing is sent.
                    forwardMessage?.let { message ->
                        data?.getUsersExtra(UserSelectActivity.EXTRA_SELECTED_USERS)?.let { users ->
                            processMessageForwarding(message, users)
                        }
                    }
                    forwardMessage = null
                }
            }

            REQUEST_CODE_ADD_CONTACT -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Selected users are invited into the current channel, and a failure is only
                    // logged.
                    data.getUsersExtra(UserSelectActivity.EXTRA_SELECTED_USERS)?.let { users ->
                        channel?.invite(users,
                            object : GroupChannel.GroupChannelInviteHandler {
                                override fun onResult(e: SendBirdException?) {
                                    if (e != null) {
                                        Timber.e(e)
                                    }
                                }
                            })
                    }
                }
            }

            else -> {
                // The composer reports whether it consumed the result, and only unconsumed results
                // reach super.
                if (!vMessageComposer.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    private fun initChannel() {
        // A serialized channel is used at once. An id needs an asynchronous fetch, whose callback
        // calls setChannel. With neither extra, no data source is ever set.
        if (intent.hasExtra(EXTRA_CHANNEL)) {
            intent.getByteArrayExtra(EXTRA_CHANNEL)?.let {
                setChannel(GroupChannel.buildFromSerializedData(it))
            }
        } else if (intent.hasExtra(EXTRA_CHANNEL_ID)) {
            intent.getStringExtra(EXTRA_CHANNEL_ID)?.let {
                GroupChannel.getChannel(it, object : GroupChannel.GroupChannelGetHandler {
                    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                        if (e != null) {
                            Timber.e(e)
                        } else {
                            setChannel(channel!!)
                        }
                    }
                })
            }
        }
    }

    /**
     * Any open popup is removed first, so at most one is shown. The popup is positioned once, on
     * its first global layout, when its own size is known.
     */
    fun showMessageMenu(targetView: View, message: BaseMessage) {
        hideKeyboard()
        dismissMessageOptionsDialog()

        val contentView = findViewById<ViewGroup>(android.R.id.content)

        val dialog = initMessageOptionsView(message)

        var onLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        onLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val location = intArrayOf(0, 0)

            targetView.getLocationOnScreen(location)

            val centerView = intArrayOf(targetView.width / 2, targetView.height / 2)
            val dialogOffset = intArrayOf(
                dialog.vDialog.width / 2,
                dialog.vDialog.height / 2
            )

            // Centres the popup horizontally on the target. Example: target at x 100 with width
            // 200 and a popup of width 160 gives 100 + 100 − 80 = 120.
            var x = (location[0] + centerView[0] - dialogOffset[0]).toFloat()

            // Pulls the popup left when it would pass the right edge. Example: content width 400,
            // x 300, popup width 160, paddingEnd 16 gives xDelta −76, so x becomes 224. The left
            // edge is not clamped.
            val xDelta = contentView.width - (x + dialog.vDialog.width + targetView.paddingEnd)
            if (xDelta < 0) {
                x += xDelta
            }

            // Tries to place the popup above the target, with a gap of 1.5 × paddingTop. If that
            // goes above the screen top, as with target y 150 and popup height 200, the popup
            // starts at the target's vertical centre and uses the top arrow instead.
            var y = location[1] - dialog.vDialog.height - 1.5f * targetView.paddingTop
            if (y < 0) {
                y = (location[1] + centerView[1]).toFloat()
                dialog.vArrowTop.show()
            } else {
                dialog.vArrowBottom.show()
            }

            dialog.vDialog.x = x
            dialog.vDialog.y = y

            // The listener removes itself, so later layouts of the popup do not move it again.
            dialog.viewTreeObserver.removeOnGlobalLayoutListener(onLayoutListener)
        }

        dialog.viewTreeObserver.addOnGlobalLayoutListener(onLayoutListener)

        // Adding the view triggers the layout that runs the positioning listener.
        contentView.addView(dialog)

        messageOptionsDialog = dialog
    }

    private fun initMessageOptionsView(message: BaseMessage): View {
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        val view = layoutInflater.inflate(R.layout.view_message_options_popup, contentView, false)

        val isCurrentUserMessage = message.isCurrentUserMessage

        // Deleting for everyone, and its separator, appear only for the current user's own
        // messages.
        view.vSeparatorDeleteFromAll.toggleVisibility(isCurrentUserMessage)
        view.vDeleteFromAll.toggleVisibility(isCurrentUserMessage)

        view.vOverlay.setOnClickListener {
            dismissMessageOptionsDialog()
        }

        view.tvForward.setOnClickListener {
            forwardMessage(message)
            dismissMessageOptionsDialog()
        }

        view.vDeleteFromAll.setOnClickListener {
            dataSource?.deleteMessage(message)
            dismissMessageOptionsDialog()
        }

        view.vDeleteFromMine.setOnClickListener {
            // Deletes only for the current user.
            dataSource?.deleteMessageFor(message, listOf(SendBird.getCurrentUser().userId))
            dismissMessageOptionsDialog()
        }

        view.vDeleteFromOther.setOnClickListener {
            // Every channel member except the current user, so the message is removed for the
            // other side.
            val members =
                channel?.members.orEmpty().map { it.userId }.minus(SendBird.getCurrentUser().userId)
            dataSource?.deleteMessageFor(message, members)
            dismissMessageOptionsDialog()
        }
        return view
    }

    private fun processMessageForwarding(message: BaseMessage, users: List<User>) {
        // Each selected user gets a separate coroutine that looks up a channel with just that user
        // and sends the message there.
        users.forEach {
            launch {
                GroupChannelUtils.getChannel(listOf(it)).sendMessageAsync(message)
            }
        }
    }

    /**
     * The message is stored before the picker starts, because onActivityResult reads it back. The
     * current members' ids are passed as the exclusion list.
     */
    private fun forwardMessage(message: BaseMessage) = launch {
        forwardMessage = message

        val excludeIds = channel?.members.orEmpty().map { it.userId }
        UserSelectActivity.startInstance(this@ChatActivity, REQUEST_CODE_FORWARD_USERS, excludeIds)
    }

    private fun initListeners() {
        // Keeps the visible messages in place when the list's height changes
        rvMessages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            val deltaV = oldBottom - bottom
            // deltaV is positive when the bottom edge moves up and the list shrinks; then the list
            // scrolls by the same amount. When the list grows, it scrolls back by deltaV only if
            // the stored offset is at least that large, and otherwise by the offset. Example:
            // offset −50 and growth of 300 give scrollBy(0, −50). Posting runs this after the
            // current layout pass.
            if (abs(deltaV) > 0) {
                rvMessages.post {
                    if (deltaV > 0 || abs(verticalScrollOffset.get()) >= abs(deltaV)) {
                        rvMessages.scrollBy(0, deltaV)
                    } else {
                        rvMessages.scrollBy(0, verticalScrollOffset.get())
                    }
                }
            }
        }

        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Tracks the scroll state separately so onScrolled can tell user or fling scrolling
            // from idle.
            var state: AtomicInteger = AtomicInteger(SCROLL_STATE_IDLE)

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Moves the tracked state out of idle into whatever state arrives. The branches
                // below only cover moves between dragging, settling and idle.
                state.compareAndSet(SCROLL_STATE_IDLE, newState)

                when (newState) {
                    SCROLL_STATE_IDLE -> {
                        // Returning to idle from either settling or dragging resets the tracked
                        // state.
                        if (!state.compareAndSet(SCROLL_STATE_SETTLING, newState)) {
                            state.compareAndSet(SCROLL_STATE_DRAGGING, newState)
                        }
                    }

                    SCROLL_STATE_DRAGGING -> {
                        state.compareAndSet(SCROLL_STATE_IDLE, newState)
                    }

                    SCROLL_STATE_SETTLING -> {
                        state.compareAndSet(SCROLL_STATE_DRAGGING, newState)
                    }

                    else -> {
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Offsets are added only while not idle, so verticalScrollOffset reflects dragging
                // and settling alone.
                if (state.get() != SCROLL_STATE_IDLE) {
                    verticalScrollOffset.getAndAdd(dy)
                }
            }
        })

        SendBird.addChannelHandler(HANDLER_ID_CHANNEL_UPDATES, channelUpdateListener)
    }

    private fun dismissMessageOptionsDialog() {
        messageOptionsDialog?.let {
            // The popup is removed from the content view that showMessageMenu added it to, and the
            // reference is cleared even if no view was found.
            findViewById<ViewGroup>(android.R.id.content)?.removeView(it)
        }
        messageOptionsDialog = null
    }

    private fun setChannel(channel: GroupChannel) {
        this.channel = channel

        // One data source per channel, shared by the loading view, the composer and the adapter,
        // which all read the same message state.
        val dataSource = ChatDataSource(this, channel)
        this.dataSource = dataSource
        rlLoading.setDataSource(dataSource)
        vMessageComposer.setDataSource(dataSource)
        adapter.setDataSource(dataSource)

        // Groups of more than two members show the channel name. Otherwise the title is the other
        // members' nicknames joined by ", ", so a two-person chat shows the other person's
        // nickname.
        val title: String = if (channel.memberCount > 2) {
            channel.name
        } else {
            channel.members
                .filter { it.userId != SendBird.getCurrentUser().userId }
                .joinToString { it.nickname }
        }
        tvTitle.text = title
        // Tapping the title opens the picker with the current member ids, and the result comes
        // back as REQUEST_CODE_ADD_CONTACT.
        tvTitle.setOnClickListener { UserSelectActivity.startInstance(this, REQUEST_CODE_ADD_CONTACT, channel.members.map { it.userId }) }

        channel.markAsRead()
    }

    private fun updateReceiptStatus() {
        val message = dataSource?.lastMessage
        // An audio file as the last message shows who heard it; any other message shows who read
        // it. Both write to tvSeenBy.
        if (message is FileMessage && message.fileType == FileMessageType.AUDIO) {
            updateHeardBy(message)
        } else {
            updateSeenBy()
        }
    }

    private val onMessagesChangedListener = object : ChatAdapter.OnMessagesChangedListener {
        override fun onMessageAppended() {
            layoutManager.scrollToPosition(0)
            updateReceiptStatus()
        }

        override fun onMessageUpdated() {
            updateReceiptStatus()
        }
    }

    private val channelUpdateListener = object : SendBird.ChannelHandler() {
        override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
        }

        override fun onTypingStatusUpdated(ch: GroupChannel) {
            // Typing updates count only for this screen's channel.
            if (channel?.url == ch.url) {
                tvStatus.toggleVisibility(ch.isTyping)
            }
        }

        override fun onReadReceiptUpdated(channel: GroupChannel?) {
            // Recomputes from this screen's own channel and last message; the passed channel is
            // not read.
            updateReceiptStatus()
        }
    }

    private fun updateSeenBy() {
        // Read members of the last message, without the current user. Example: readers A, B and me
        // give "Seen by A, B"; no others hides the line.
        val seen = channel?.getReadMembers(dataSource?.lastMessage, true)
            .orEmpty().filter {
                it.userId != SendBird.getCurrentUser().userId
            }

        var seenByText = "${getString(R.string.seen_by)} "
        if (seen.isNotEmpty()) {
            seen.forEachIndexed { i, user ->
                seenByText += if (i != 0) {
                    ", ${user.nickname}"
                } else {
                    user.nickname
                }
            }
            tvSeenBy.text = seenByText
            tvSeenBy.visibility = View.VISIBLE
        } else {
            tvSeenBy.visibility = View.GONE
        }
    }

    private fun updateHeardBy(message: BaseMessage) {
        // The current user is dropped by comparing with toSimpleUser(), so this relies on that
        // type's equality.
        val heard = message.heardByUsers.filter {
            it != SendBird.getCurrentUser().toSimpleUser()
        }
        var heardByText = "${getString(R.string.heard_by)} "
        if (heard.isNotEmpty()) {
            heard.forEachIndexed { i, user ->
                heardByText += if (i != 0) {
                    ", ${user.userName}"
                } else {
                    user.userName
                }
            }
            tvSeenBy.text = heardByText
            tvSeenBy.visibility = View.VISIBLE
        } else {
            tvSeenBy.visibility = View.GONE
        }
    }
}
