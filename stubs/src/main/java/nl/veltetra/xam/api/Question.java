package nl.veltetra.xam.api;

/**
 * Stand-in for the outside XAM library's Question: one question of an address.
 */
public class Question {

    private final String iQuestionName;
    private final int iDisplayOrder;

    public Question(String questionName, int displayOrder) {
        iQuestionName = questionName;
        iDisplayOrder = displayOrder;
    }

    public String getQuestionName() {
        return iQuestionName;
    }

    public int getDisplayOrder() {
        return iDisplayOrder;
    }
}
