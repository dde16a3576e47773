package mapper;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.export.dto.tests.ExportTestV1;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

/** Eigenschaften eines Tests auf das Exportformat Version 1 (die Versuche setzt der Aufrufer). */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ExportTestMapper_V1 {
    ExportTestV1 map(TestEigenschaftsDto t, @Context CycleAvoidingMappingContext context);
}
