// Stand-in of the platform's internationalization service: the enabled languages, from setting "enabledLangs"
// [numbers]; none when unset.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;

public interface IInteService {
    List<EnabledLang> getEnabledLang();

    /** The host's service. */
    static IInteService host() {
        return () -> {
            List<EnabledLang> langs = new ArrayList<>();
            for (Object number : Host.setting("enabledLangs", new ArrayList<>())) {
                langs.add(new EnabledLang(String.valueOf(number)));
            }
            return langs;
        };
    }
}
