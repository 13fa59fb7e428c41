/*
 * Shows chat messages in a RecyclerView, inflating one layout for sent messages and another for
 * received ones, chosen by each ChatModel's isSend flag. The adapter works on the caller's own
 * list and changes it in place through addItem and updateItem, which both scroll to the last row.
 * Those two calls need the adapter attached first, because the RecyclerView reference is set only
 * on attachment. Received rows pass tag clicks to the constructor callback and spinner choices to
 * onSpinnerItemListener.
 */
package com.garrinor.chatbot.adapter

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView

import com.garrinor.chatbot.R
import com.garrinor.chatbot.models.ChatModel
import com.garrinor.chatbot.ui.MyTagGroup
import com.garrinor.chatbot.utils.setVisible
import com.wang.avi.AVLoadingIndicatorView

class ChatAdapter(private val context:Context, private val chatList:ArrayList<ChatModel>, private val callback:(String,Int)->Unit) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val SEND_ITEM = 0
    private val RECEIVE_ITEM = 1

    /**
     * Set only in onAttachedToRecyclerView; calling addItem or updateItem before attachment throws
     * because this lateinit is still unset.
     */
    private lateinit var RVchatList: RecyclerView

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.RVchatList = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == SEND_ITEM) {
            val view = LayoutInflater.from(context).inflate(R.layout.send_item, null)
            holder = SendHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.recieve_item, null)
            holder = ReceiveHolder(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int) = if (getItem(position).isSend) SEND_ITEM else RECEIVE_ITEM
    override fun getItemCount() = chatList.size
    private fun getItem(pos: Int) = chatList[pos]

    /**
     * Redraws every row, not just the new one, so the previous last row is rebound and now gets
     * its disabled overlay shown.
     */
    fun addItem(item: ChatModel) {
        chatList.add(item)
        notifyDataSetChanged()
        RVchatList.smoothScrollToPosition(itemCount-1)
    }

    /**
     * Overwrites whatever sits at the last index; on an empty list the index is -1 and the
     * assignment throws IndexOutOfBoundsException.
     */
    fun updateItem(item: ChatModel) {
        chatList[itemCount-1]=item
        notifyDataSetChanged()
        RVchatList.smoothScrollToPosition(itemCount-1)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == SEND_ITEM) {
            val holder = h as SendHolder
            holder.send_txt.text = getItem(position).txt
        } else {
            val holder = h as ReceiveHolder
            holder.recieve_txt.text = getItem(position).txt
            holder.recieve_txt.movementMethod = LinkMovementMethod.getInstance()

            // When tags is null, a recycled tag group keeps its old tags but is hidden just below.
            if(getItem(position).tags!=null){
                holder.tag_group.setTags(getItem(position).tags?.toMutableList())
            }

            // The adapter is assigned even when null, so a recycled row does not keep the previous
            // message's spinner entries.
            holder.commonSpinner.setVisible(getItem(position).spinnerAdapter!=null)
            holder.commonSpinner.adapter = getItem(position).spinnerAdapter
            holder.tag_group.setVisible(getItem(position).tags!=null)

            holder.loading.setVisible(getItem(position).loading)
            // every message except the latest one is covered by the disabled overlay
            holder.disabled.setVisible(position !=itemCount-1)
        }
    }

    inner class SendHolder(root: View): RecyclerView.ViewHolder(root) {
        val send_txt: TextView = root.findViewById(R.id.send_txt)
    }

    inner class ReceiveHolder(root: View): RecyclerView.ViewHolder(root) {
        val recieve_txt: TextView = root.findViewById(R.id.recieve_txt)
        val tag_group: MyTagGroup = root.findViewById(R.id.tag_group)
        val loading: AVLoadingIndicatorView = root.findViewById(R.id.loading)
        val commonSpinner: AppCompatSpinner = root.findViewById(R.id.commonSpinner)
        val disabled: View = root.findViewById(R.id.disabled)
        init {
            tag_group.switchStyleModel(0)
            // Tag clicks are forwarded unchanged to the constructor callback with the string and
            // int that MyTagGroup reports.
            tag_group.setOnTagClickListener(object : MyTagGroup.OnTagClickListener {
                override fun onTagClick(s: String, i: Int) {
                    callback(s,i)
                }
            })
            // Passes on the selected adapter item rather than its position, or null when parent is
            // null; a Spinner can also report a selection when its adapter is first laid out,
            // without user action.
            commonSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    onSpinnerItemListener?.onSpinnerItemSelected(parent?.getItemAtPosition(position))
                }
            }
        }
    }

    /**
     * Shared by all received rows; while it is null, spinner selections are dropped.
     */
    var onSpinnerItemListener: OnSpinnerItemListener? = null

    private var selectedItem: Any? = null

    interface OnSpinnerItemListener {
        fun onSpinnerItemSelected(item: Any?)
    }
}
