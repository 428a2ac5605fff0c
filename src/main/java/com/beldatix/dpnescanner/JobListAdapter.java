/*
 * Binds the shared job list to RecyclerView rows, one inflated joblist_job layout per row showing
 * ID, task and time. The list is held by reference, so the activity's inserts appear once it calls
 * notifyDataSetChanged. Row colour follows the task text, and the item count query also trims the
 * list.
 */
package com.beldatix.dpnescanner;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobViewHolder> {

    private List<Job> list;
    private Context context;

    public JobListAdapter(Context context, List<Job> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Caches the three text views so binding does not search the layout each time.
     */
    public class JobViewHolder extends RecyclerView.ViewHolder {
        public TextView jobId;
        public TextView jobStatus;
        public TextView jobTime;

        public JobViewHolder(View itemView) {
            super(itemView);
            jobId = itemView.findViewById(R.id.job_id);
            jobStatus = itemView.findViewById(R.id.job_status);
            jobTime = itemView.findViewById(R.id.job_time);
        }
    }

    @NonNull
    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This gets called when the RecyclerView needs a new JobViewHolder to represent an item.
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.joblist_job, parent, false);
        return new JobViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull JobViewHolder holder, int position) {
        Job obj = list.get(position);
        holder.jobId.setText(obj.getId());
        holder.jobStatus.setText(obj.getTask());
        holder.jobTime.setText(obj.getCreated());

        String jobTask = obj.getTask();

        // OUT is tested before IN, so an error task whose text holds either word takes that colour
        // instead of red; "Error: LOGIN FAILED" would show black.
        if(jobTask.contains("OUT")) {
            holder.jobId.setTextColor(Color.GRAY);
            holder.jobStatus.setTextColor(Color.GRAY);
            holder.jobTime.setTextColor(Color.GRAY);
        } else if (jobTask.contains("IN")) {
            holder.jobId.setTextColor(Color.BLACK);
            holder.jobStatus.setTextColor(Color.BLACK);
            holder.jobTime.setTextColor(Color.BLACK);
        } else if (jobTask.contains("Error")) {
            holder.jobId.setTextColor(Color.RED);
            holder.jobStatus.setTextColor(Color.RED);
            holder.jobTime.setTextColor(Color.RED);
        }
    }

    @Override
    public int getItemCount() {
        // Trimming happens whenever the count is read: at exactly 10 entries the one at index 9,
        // the oldest since inserts go to index 0, is removed and 9 is reported.
        if (list.size() == 10) {
            // limit the number of items in the list
            list.remove(9);
        }
        return list.size();
    }
}
