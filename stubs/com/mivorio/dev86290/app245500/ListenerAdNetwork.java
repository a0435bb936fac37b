// Stand-in for an ad network driven through its own ad listener (an outside ad SDK that can't be had here).
// It loads no ad, as StandInAdNetwork says.
package com.mivorio.dev86290.app245500;

final class ListenerAdNetwork extends StandInAdNetwork {
}
