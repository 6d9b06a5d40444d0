package parser;

/**
 * Turns a response text into what the callback receives.
 */
public interface ResponseParser {
    Object parse(String response) throws Exception;
}
