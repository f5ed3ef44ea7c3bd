// Stand-in for Realm Java's @RealmModule (the in-process Realm replacement). The classes a module holds
// are read from its mediator (io.realm.<Module>Mediator), as Realm does.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    Class<?>[] classes() default {};
}
