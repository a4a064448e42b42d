package z8.art.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a keyword class as a keyword. The priority says what a failure of the keyword
 * does: 0 or 2 goes on, 3 skips the test's other keywords, 4 also stops the plan.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeywordInfo {
	String description();

	int priority() default 0;
}
