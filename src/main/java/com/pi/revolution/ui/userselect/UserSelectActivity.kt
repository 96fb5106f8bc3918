package com.pi.revolution.ui.userselect

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.pi.coroutines.ServiceManager
import com.pi.general.hide
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.revolution.GlideApp
import com.pi.revolution.R
import com.pi.revolution.core.messaging.utils.isCurrentUser
import com.pi.revolution.core.messaging.utils.putUsersExtra
import com.pi.revolution.core.repositories.ContactsRepository
import com.pi.revolution.ui.GradientStatusBarActivity
import com.sendbird.android.User
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.CancellationException

import kotlinx.android.synthetic.main.activity_user_select.*
import kotlinx.android.synthetic.main.item_contact_select.view.*
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Screen for picking users from the phone's contacts, which returns the chosen users to the caller
 * through the activity result.
 */
class UserSelectActivity : GradientStatusBarActivity() {

  companion object {
    const val EXTRA_EXCLUDED_USER_IDS = "extra.excluded_user_ids"
    const val EXTRA_SELECTED_USERS = "extra.selected_users"

    /**
     * The excluded ids are copied into an ArrayList because putStringArrayListExtra takes only
     * that type; the result comes back to the caller's onActivityResult under requestCode.
     */
    fun startInstance(context: FragmentActivity, requestCode: Int, excludedUserIds: List<String>) {
      context.startActivityForResult(
          Intent(context, UserSelectActivity::class.java).putStringArrayListExtra(
              EXTRA_EXCLUDED_USER_IDS, ArrayList(excludedUserIds)
          ), requestCode
      )
    }
  }

  /**
   * Assigned in onCreate before any contacts are loaded, so getContacts can rely on it being set.
   */
  private lateinit var contactsRepository: ContactsRepository

  private lateinit var adapter: UserAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_select)

    contactsRepository = ServiceManager.get(ContactsRepository::class.java)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    adapter = UserAdapter(this)
    rvContacts.adapter = adapter

    // A result is set only when at least one user is selected; otherwise the activity finishes
    // with Android's default RESULT_CANCELED.
    bDone.setOnClickListener {
      val selected = adapter.getSelectedUsers()
      if (selected.isNotEmpty()) {
        val data = Intent()
        data.putUsersExtra(EXTRA_SELECTED_USERS, selected)
        setResult(Activity.RESULT_OK, data)
      }
      finish()
    }

    // Both submitting and typing refilter the list, so it narrows on every keystroke; returning
    // true marks the event as handled.
    svSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String?): Boolean {
        adapter.filter(query)
        return true
      }

      override fun onQueryTextChange(newText: String?): Boolean {
        adapter.filter(newText)
        return true
      }
    })

    // The error views are hidden first, then the whole flow runs again, starting with the
    // permission request.
    bRetry.setOnClickListener {
      showError(false)
      requestGetContacts()
    }

    // The messaging service is connected before the contacts are requested, because these steps
    // run one after the other in the same coroutine.
    launch {
      connectMessagingService()
      requestGetContacts()
    }
  }

  /**
   * The lint check is suppressed because this runs only after requestGetContacts has seen
   * READ_CONTACTS granted.
   */
  @SuppressLint("MissingPermission")
  private suspend fun getContacts() {
    try {
      pbLoading.show()
      // A missing extra becomes an empty set, so nothing is excluded; the hash set gives quick
      // lookups inside the filter below.
      val excludedIds = intent.getStringArrayListExtra(EXTRA_EXCLUDED_USER_IDS)?.toHashSet() ?: emptySet<String>()
      val contacts = contactsRepository.retrievePhoneContacts(this)
      // Leave out the current user and the excluded ids
      adapter.setSourceUsers(
          contacts.filter { user ->
            !user.isCurrentUser() && !excludedIds.contains(user.userId)
          }
      )
      pbLoading.hide()
      showError(false)
    } catch (ce: CancellationException) {
      Timber.w(ce)
    } catch (error: Throwable) {
      pbLoading.hide()
      Timber.e(error)
      tvError.text = getString(R.string.error_contacts)
      showError(true)
    }
  }

  /**
   * firstOrError takes only the first permission answer: true loads the contacts in a coroutine,
   * while false or a stream error shows the permission message with retry.
   */
  private fun requestGetContacts(): Disposable {
    return RxPermissions(this)
        .request(Manifest.permission.READ_CONTACTS)
        .firstOrError()
        .subscribeBy(
            onError = { error ->
              showError(error, coordinator)
              tvError.text = getString(R.string.error_contacts_permission)
              showError(true)
            },
            onSuccess = { permissionGranted ->
              if (permissionGranted) {
                launch { getContacts() }
              } else {
                tvError.text = getString(R.string.error_contacts_permission)
                showError(true)
              }
            }
        )
  }

  /**
   * Shows either the list or the error text together with the retry button, never both.
   */
  fun showError(showError: Boolean) {
    rvContacts.toggleVisibility(!showError)
    tvError.toggleVisibility(showError)
    bRetry.toggleVisibility(showError)
  }

  /**
   * Keeps all loaded users, the filtered and sorted subset that is displayed, and the selected
   * user ids.
   */
  class UserAdapter(private val context: Context) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
    private val filteredUsers = arrayListOf<User>()
    private val sourceUsers = arrayListOf<User>()
    /**
     * Selection is keyed by userId, so it survives refiltering and view holder recycling.
     */
    private val selectedUsers = hashSetOf<String>()
    /**
     * The last query is kept so that setSourceUsers can apply it again.
     */
    private var filter: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder = UserViewHolder(parent)
    override fun getItemCount(): Int = filteredUsers.size
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) = holder.bindViewHolder(
        filteredUsers[position]
    )

    fun setSourceUsers(source: List<User>) {
      sourceUsers.clear()
      sourceUsers.addAll(source)

      // This reapplies the current query, so text typed before the contacts arrive still takes
      // effect.
      filter(filter)
    }

    fun filter(filter: String?) {
      this.filter = filter
      filteredUsers.clear()
      // A null or blank query keeps every user; otherwise the match is a case-sensitive prefix, so
      // "Jo" keeps nickname "John" or userId "Jo7" but not "john"; the result is sorted by
      // nickname.
      filteredUsers.addAll(
          sourceUsers.filter { user ->
            filter.isNullOrBlank() || user.nickname.startsWith(filter) || user.userId.startsWith(filter)
          }.sortedBy { user ->
            user.nickname
          }
      )
      notifyDataSetChanged()
    }

    /**
     * Reads from sourceUsers, so selected users hidden by the current filter are still returned,
     * in source order.
     */
    fun getSelectedUsers(): List<User> {
      return sourceUsers.filter { user -> selectedUsers.contains(user.userId) }
    }

    inner class UserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_contact_select, parent, false
        )
    ) {

      fun bindViewHolder(user: User) {
        itemView.tvName.text = user.nickname
        // The checkbox is set from the set on every bind because recycled holders keep the
        // previous row's state.
        itemView.cbSelect.isChecked = selectedUsers.contains(user.userId)

        // A null or blank profile URL loads the placeholder drawable instead.
        val requests = GlideApp.with(context)
        (if (user.profileUrl.isNullOrBlank()) requests.load(R.drawable.placeholder_contact) else requests.load(user.profileUrl))
            .into(itemView.ivIcon)

        // A tap toggles the id in the set and updates the checkbox directly, without notifying the
        // adapter.
        itemView.setOnClickListener {
          if (selectedUsers.contains(user.userId)) {
            selectedUsers.remove(user.userId)
            itemView.cbSelect.isChecked = false
          } else {
            selectedUsers.add(user.userId)
            itemView.cbSelect.isChecked = true
          }
        }
      }

    }
  }
}
