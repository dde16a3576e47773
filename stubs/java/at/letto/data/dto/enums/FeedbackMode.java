// Stand-in for the outside library enum at.letto.data.dto.enums.FeedbackMode (not available here).
package at.letto.data.dto.enums;

/** When a student sees feedback in a test. */
public enum FeedbackMode {
    NoFeedback, FeedbackAfterTest, FeedbackQuestion
}
