package convert;

/** Action run on demand. */
public interface Action { void run(); }
