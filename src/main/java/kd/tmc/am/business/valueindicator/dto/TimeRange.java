/*
 * One period of a statistics run: its start and end moments and the period string of the indicator
 * service, kept unchanged.
 */
package kd.tmc.am.business.valueindicator.dto;

import java.io.Serializable;
import java.util.Date;

public class TimeRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startTime;
    private Date endTime;
    private String period;

    public TimeRange() {
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
