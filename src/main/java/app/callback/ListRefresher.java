package app.callback;

/**
 * Host that reloads the open report after a change made in one of its lists.
 */
public interface ListRefresher {
    void refreshReportDetail();
}
