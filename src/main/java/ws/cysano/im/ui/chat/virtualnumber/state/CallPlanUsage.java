/*
 * Holds the usage of one phone's plan: a start and end time and a used and total count. It has
 * only getters and setters, with no checks, so usedCount may exceed totalCount and endTime may
 * precede startTime.
 */
package ws.cysano.im.ui.chat.virtualnumber.state;

public class CallPlanUsage {
    private String phone;
    private long startTime;
    private long endTime;
    private int usedCount;
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
