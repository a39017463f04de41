/*
 * Uses the layout resource id that getItemType returns as the view type, and onCreateViewHolder
 * inflates that id directly, so each distinct layout gets its own holder pool. Binding looks up
 * the item and passes it, with its type, to onBindData.
 */
package com.sq.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 通用列表适配器：getItemType 返回条目的布局 id，onBindData 填充数据
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public Context mContext;
    public List mData;

    public BaseRecyclerViewAdapter(Context context, List data) {
        this.mContext = context;
        this.mData = data;
    }

    /**
     * @return 条目布局的资源 id，同一 id 的条目共用 ViewHolder
     */
    public abstract int getItemType(int position);

    public abstract void onBindData(BaseViewHolder holder, Object data, int position, int type);

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid layout id, because it is inflated as is.
        View itemView = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        return new BaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // With a null list or a position past the end, onBindData receives null, so subclasses
        // must handle null data.
        Object data = mData != null && position < mData.size() ? mData.get(position) : null;
        onBindData(holder, data, position, getItemViewType(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so nothing is bound.
        return mData == null ? 0 : mData.size();
    }
}
