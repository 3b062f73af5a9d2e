package ha;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Stand-in for Google Play's age-signals client, which only Play's own library provides:
 * {@code c_2.a(context)} gives the manager, whose {@code a(request)} answers with a task. Like a
 * device without Play's age signal, the answer is a failure unless a test's own call to
 * {@link #answerWithAge} sets one.
 */
public final class c_2 {
    private static boolean answered;
    private static Integer ageLower;

    private c_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }

    /** For tests only: from now on the signal answers with this age lower bound (null: unknown). */
    public static void answerWithAge(Integer age) {
        answered = true;
        ageLower = age;
    }

    /** For tests only: back to no age signal. */
    public static void reset() {
        answered = false;
        ageLower = null;
    }

    public Task a(d_2 request) {
        return answered ? new Task(new Result(ageLower), null)
                : new Task(null, new IllegalStateException("Age signals are not available on this device"));
    }

    /** The age-signals result; {@code a()} is the age lower bound, null when unknown. */
    public static final class Result {
        private final Integer ageLower;

        Result(Integer ageLower) {
            this.ageLower = ageLower;
        }

        public Integer a() {
            return ageLower;
        }

        @Override
        public String toString() {
            return "Result{ageLower=" + ageLower + "}";
        }
    }

    /** A finished task: each listener hears at once whether it succeeded or failed. */
    public static final class Task {
        private final Result result;
        private final Exception failure;

        Task(Result result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        public Task addOnSuccessListener(Consumer<Result> listener) {
            if (failure == null) listener.accept(result);
            return this;
        }

        public Task addOnFailureListener(Consumer<Exception> listener) {
            if (failure != null) listener.accept(failure);
            return this;
        }
    }
}
