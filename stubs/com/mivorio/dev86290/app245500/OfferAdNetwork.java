// Stand-in for an offer-wall ad network (an outside ad SDK that can't be had here).
// It loads no ad, as StandInAdNetwork says.
package com.mivorio.dev86290.app245500;

final class OfferAdNetwork extends StandInAdNetwork {
}
