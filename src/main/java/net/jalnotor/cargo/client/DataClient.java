/*
 * Declares data operations for resources: the latest summary and values for one resource UUID,
 * latest and time-range queries over several resources, and publishing. Each query takes a request
 * DTO and returns its paired result DTO, while publishData returns the same DTO type it receives.
 */
package net.jalnotor.cargo.client;

import java.util.UUID;

import net.jalnotor.cargo.common.dto.data.LatestDTO;
import net.jalnotor.cargo.common.dto.data.PublishDataListDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryLatestResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataDTO;
import net.jalnotor.cargo.common.dto.data.QueryTimeRangeResourceDataResultDTO;
import net.jalnotor.cargo.common.dto.data.SummaryDTO;

public interface DataClient {
    SummaryDTO getLatestSummary(UUID resourceUuid);

    LatestDTO getLatestValues(UUID resourceUuid);

    QueryLatestResourceDataResultDTO queryLatestResourcesData(QueryLatestResourceDataDTO queryLatestResourceData);

    QueryTimeRangeResourceDataResultDTO queryTimeRangeResourcesData(QueryTimeRangeResourceDataDTO queryTimeRangeResourceData);

    PublishDataListDTO publishData(PublishDataListDTO publishDataList);
}
