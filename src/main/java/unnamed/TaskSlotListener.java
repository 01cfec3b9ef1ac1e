/*
 * Both task slot click listeners call it through SummaryAdapter's taskSlotListener field.
 */
package unnamed;

/**
 * Receives a click on a task slot (taskType) of the profile at a list position; longClick tells a long click.
 */
public interface TaskSlotListener {
    public void onTaskSlot(int position, int taskType, boolean longClick);
}
