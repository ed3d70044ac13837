/*
 * Subject from CardSpecialTopic together with its games. equals compares only the inherited id, so
 * two subjects with different games but the same id are equal.
 */
package com.beldedor.dailygames.dtd.game;

import com.beldedor.dailygames.entity.CardSpecialTopic;

import java.util.List;

public class GameSubjectData extends CardSpecialTopic {
    public List<GameData> games;

    @Override
    public boolean equals(Object o) {
        return o instanceof GameSubjectData && ((GameSubjectData) o).id == this.id;
    }

}
