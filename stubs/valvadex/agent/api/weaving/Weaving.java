// Stand-in of the valvadex agent (the real one is the maker's): marks a class that the agent merges into the driver's class of the same name.
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Weaving {
}
