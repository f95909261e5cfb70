package io.evnera.absolut.error;

/**
 * Checked exception; the string constructor carries a detail message.
 */
public class MessageException extends Exception {

    public MessageException() {
        super();
    }

    /**
     * 예외의 상세 메시지 전달
     * @param message
     */
    public MessageException(String message) {
        super( message);
    }

}
