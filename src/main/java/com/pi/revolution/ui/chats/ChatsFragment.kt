/*
 * Shows the chat list screen. It builds a ChatsAdapter backed by a ChatsDataSource once the view
 * exists, and it sends search text to adapter.filter. The current search is kept in the query
 * field and in saved state, so a rebuilt list starts already filtered. The new-group menu action
 * opens NewGroupActivity for a result. A returned group name and its serialized users are turned
 * back into User objects, and a channel is then created in a coroutine before ChatActivity opens
 * on it.
 */
package com.pi.revolution.ui.chats

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pi.general.DelayedQueryTextListener
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.GroupChannelUtils
import com.pi.revolution.ui.AbstractBaseFragment
import com.pi.revolution.ui.chat.ChatActivity
import com.pi.revolution.ui.chats.group.NewGroupActivity
import com.pi.revolution.ui.main.LandingActivity
import com.pi.revolution.core.common.ParcelableByteArray
import com.sendbird.android.User

import kotlinx.android.synthetic.main.fragment_chat.*
import kotlinx.coroutines.launch

/**
 * Chats list screen of the app.
 */
class ChatsFragment
: AbstractBaseFragment<LandingActivity>() {

    //region protected methods

    override val fragmentTitle: String get() = getString(R.string.chats)

    //endregion

    //region public methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its fields, query included, when the activity is rebuilt for a
        // configuration change, and onCreate does not run again then.
        retainInstance = true
        setHasOptionsMenu(true)
        displayHomeAsUpEnabled = false

        // Null when no search was saved.
        query = savedInstanceState?.getString(KEY_QUERY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the toolbar
        parentActivity?.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))

        init()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written for a null search, so restoring it reads null again.
        query?.let { outState.putString(KEY_QUERY, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // adapter is lateinit and only set in init(), so this depends on onViewCreated having run
        // for this view.
        adapter.onDestroy()
        super.onDestroyView()
    }

    //endregion

    //region private members

    //members
    private lateinit var dataSource: ChatsDataSource
    private lateinit var adapter: ChatsAdapter
    // Latest search text. It is passed to each new data source and adapter filter and saved in
    // onSaveInstanceState.
    private var query: String? = null

    //endregion

    //region public options

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_new_group -> {
                // Returning true marks the menu item as handled.
                selectNewGroupContacts(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //endregion

    //region overridden methods

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_chats, menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_SELECT_CONTACTS -> {
                // Only RESULT_CODE_CREATE_NEW_GROUP with data is read as picked contacts; any other
                // result is ignored.
                if (resultCode == NewGroupActivity.RESULT_CODE_CREATE_NEW_GROUP && data != null) {
                    // received contacts
                    val groupName = data.getStringExtra(NewGroupActivity.RESULT_EXTRA_GROUP_NAME)
                    // Each element holds one user's serialized bytes, rebuilt in order by
                    // User.buildFromSerializedData below.
                    val serializedContacts =
                        data.getParcelableArrayListExtra<ParcelableByteArray>(NewGroupActivity.RESULT_EXTRA_CONTACTS)
                    // Sized to the number of returned contacts.
                    val contacts = ArrayList<User>(serializedContacts.size)

                    serializedContacts.forEach {
                        contacts.add(User.buildFromSerializedData(it.byteArray))
                    }

                    // setup new chat
                    setupNewGroupChat(groupName, contacts)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    //endregion

    //region private methods

    /**
     * Sets up the chat list and the search view
     */
    private fun init() {
        // The adapter must exist before the recycler uses it and before the data source is handed
        // to it.
        adapter = ChatsAdapter(this)
        //recycler
        rvChats.adapter = adapter
        // If, after an item moves, the item at position 1 is the first fully visible one, the list
        // scrolls to 0. This way a chat that jumps to the top because of a new message is not left
        // hidden just above the view.
        rvChats.layoutManager = object : LinearLayoutManager(requireContext()) {
            override fun onItemsMoved(recyclerView: RecyclerView, from: Int, to: Int, itemCount: Int) {
                super.onItemsMoved(recyclerView, from, to, itemCount)
                if ( findFirstCompletelyVisibleItemPosition() == 1 ) {
                    scrollToPosition(0)
                }
            }
        }

        // Init local datasource
        dataSource = ChatsDataSource(query)

        adapter.setDataSource(dataSource)
        // Applies a search restored from saved state to the new list.
        adapter.filter(query)

        //search
        val closeButton = svSearch.findViewById<ImageView>(R.id.search_close_btn)
        // findViewById can return null, so the click handler is only attached when the close
        // button is found.
        closeButton?.setOnClickListener {
            // Remove query from search view
            svSearch.setQuery("", false)
            // Clearing the text alone would leave the search view focused.
            svSearch.clearFocus()
        }
        // Each query passed on by the listener filters the list and is stored so it survives
        // recreation.
        svSearch.setOnQueryTextListener(DelayedQueryTextListener(svSearch, onQueryChange = {
            adapter.filter(it)
            query = it
        }))
    }


    // private scoped

    private fun selectNewGroupContacts() {
        // parentActivity!! throws if the fragment is not attached to its activity.
        startActivityForResult(
                Intent(parentActivity!!, NewGroupActivity::class.java),
                REQUEST_CODE_SELECT_CONTACTS
        )
    }

    private fun setupNewGroupChat(groupName: String, contacts: List<User>) {
        // The chat screen opens only after createChannelWithUsers returns inside this coroutine.
        launch {
            // requireContext throws if the fragment has been detached by the time the coroutine
            // runs.
            val context = requireContext()
            val channel = GroupChannelUtils.createChannelWithUsers(groupName, contacts, false)
            ChatActivity.startInstance(context, channel)
        }
    }

    //endregion

    //region companion object

    companion object {
        // Query save
        private const val KEY_QUERY = "key.query"
        // Request Code
        private const val REQUEST_CODE_SELECT_CONTACTS = 2001
    }


    //endregion

}
