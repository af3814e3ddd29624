/*
 * Holds one of a left or a right value, with a flag saying which side was set, because the value
 * itself may be null.
 */
package com.torronix.enterprise.java.functional;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Either a left value (by convention a failure) or a right value.
 */
public final class Either<L, R> {

    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isRight() {
        return isRight;
    }

    /**
     * Throws for a right instead of returning null, so a null result here means a left that was
     * made with null.
     */
    public L getLeft() {
        if (isRight) {
            throw new NoSuchElementException("Right has no left value: " + right);
        }
        return left;
    }

    /**
     * Empty for a right, and also for a left whose value is null.
     */
    public Optional<L> maybeLeft() {
        return isRight ? Optional.empty() : Optional.ofNullable(left);
    }
}
