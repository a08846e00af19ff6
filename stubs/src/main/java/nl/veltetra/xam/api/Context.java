package nl.veltetra.xam.api;

import java.util.Map;

/**
 * Stand-in for the outside XAM library's Context: the questions of an address, by question id.
 */
public class Context {

    private final Map<Integer, Question> iQuestions;

    public Context(Map<Integer, Question> questions) {
        iQuestions = questions;
    }

    public Map<Integer, Question> getQuestions() {
        return iQuestions;
    }
}
