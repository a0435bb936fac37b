// Stand-in for a video ad network (an outside ad SDK that can't be had here).
// It loads no ad, as StandInAdNetwork says.
package com.mivorio.dev86290.app245500;

final class VideoAdNetwork extends StandInAdNetwork {
}
