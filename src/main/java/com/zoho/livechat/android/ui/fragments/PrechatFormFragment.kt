package com.zoho.livechat.android.ui.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache

/**
 * The inline pre-chat form, opened over the chat from the form's message (argument "chid", the
 * chat it belongs to). It asks for the details the app's form lists (name, email, phone; name and
 * email when no form is known) and, when there is more than one to choose from and the chat has
 * none yet (or the form asks for it), the department. On submit, after each answer is checked, it
 * stores the details, gives the chat its department, marks the form done, closes itself and hands
 * the chat to the screen underneath (FormMessageAPIListener.onFormComplete), which starts it.
 */
class PrechatFormFragment : Fragment() {
    private var nameInput: EditText? = null
    private var emailInput: EditText? = null
    private var phoneInput: EditText? = null
    private var departmentSpinner: Spinner? = null
    private var departments: List<Department> = emptyList()

    private val chatId: String
        get() = arguments?.getString("chid") ?: "temp_chid"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val form = SalesIQCache.getSalesIQForm()
        val fields = form?.fields ?: DEFAULT_FIELDS
        val chat = LiveChatUtil.getChat(chatId)
        departments = DepartmentsUtil.getValidDepartments(false, form?.departments)

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val padding = dp(context, 16)
        content.setPadding(padding, padding, padding, padding)
        val title = TextView(context)
        title.text = form?.title?.takeIf { it.isNotBlank() }
            ?: getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
        title.textSize = 18f
        content.addView(title)
        if ("name" in fields) {
            nameInput = addInput(content, R.string.siq_views_prechat_name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        }
        if ("email" in fields) {
            emailInput = addInput(content, R.string.siq_views_prechat_email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        }
        if ("phone" in fields) {
            phoneInput = addInput(content, R.string.siq_views_prechat_phone, InputType.TYPE_CLASS_PHONE)
        }
        if (departments.size > 1 && ("department" in fields || chat?.deptid == null)) {
            val label = TextView(context)
            label.setText(R.string.livechat_messages_department)
            label.setPadding(0, padding, 0, 0)
            content.addView(label)
            val spinner = Spinner(context)
            spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, departments.map { it.name })
            content.addView(spinner)
            departmentSpinner = spinner
        }
        val submit = Button(context)
        submit.setText(R.string.siq_views_prechat_submit)
        submit.setOnClickListener { submit() }
        content.addView(submit)

        // over the chat: opaque, and touches stay here
        val root = ScrollView(context)
        val background = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)) {
            root.setBackgroundColor(background.data)
        }
        root.isClickable = true
        root.addView(content)
        return root
    }

    private fun addInput(content: LinearLayout, hint: Int, inputType: Int): EditText {
        val input = EditText(content.context)
        input.setHint(hint)
        input.inputType = inputType
        content.addView(input)
        return input
    }

    private fun submit() {
        val name = nameInput?.text?.toString()?.trim()
        val email = emailInput?.text?.toString()?.trim()
        val phone = phoneInput?.text?.toString()?.trim()
        if (nameInput != null && name.isNullOrEmpty()) {
            nameInput?.error = getString(R.string.livechat_messages_prechatform_traditional_name_error)
            return
        }
        if (emailInput != null && (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            emailInput?.error = getString(R.string.livechat_messages_prechatform_traditional_email_error)
            return
        }
        if (phoneInput != null && (phone.isNullOrEmpty() || !Patterns.PHONE.matcher(phone).matches())) {
            phoneInput?.error = getString(R.string.livechat_messages_prechatform_traditional_phone_error)
            return
        }
        saveVisitorDetails(name, email, phone)

        val chatId = chatId
        val chat = LiveChatUtil.getChat(chatId)
        val department = departmentSpinner?.let { departments.getOrNull(it.selectedItemPosition) }
            ?: departments.singleOrNull()?.takeIf { chat?.deptid == null }
        if (chat != null && department != null) {
            chat.deptid = department.id
            chat.departmentName = department.name
            CursorUtility.syncConversation(chat)
        }
        LiveChatUtil.setFormContextCompleted()

        view?.let {
            (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(it.windowToken, 0)
        }
        val listener = parentFragmentManager.fragments.firstOrNull { it !== this && it is FormMessageAPIListener } as FormMessageAPIListener?
        parentFragmentManager.popBackStack()
        listener?.onFormComplete(chatId)
    }

    /** Stores the answers as the visitor's details, which a new conversation sends to the server. */
    private fun saveVisitorDetails(name: String?, email: String?, phone: String?) {
        DeviceConfig.getPreferences()?.edit {
            name?.let { putString(PreferenceKey.VisitorName.key, it) }
            email?.let { putString(PreferenceKey.VisitorEmail.key, it) }
            phone?.let { putString(PreferenceKey.VisitorPhone.key, it) }
        }
    }

    private companion object {
        val DEFAULT_FIELDS = listOf("name", "email")

        fun dp(context: Context, value: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
    }
}
