/*
 * Lets a player mark a temporary zone where they stand, then acts on every living entity inside it
 * each half second until the zone expires. onPressed writes the zone's expiry, centre and
 * dimension into the skill instance's tag, and onTick reads those same keys back, so the tag is
 * the only state the two methods share. Each pass damages enemies in the zone and gives the player
 * and allies resistance, regeneration and magicule. Four particle bursts mark the zone's edge.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.constellation.FourTigerSuppressionManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class ArmedZoneSkill extends Skill {
    /**
     * Tag keys written by onPressed and read by onTick; renaming one without the other leaves the
     * zone permanently inactive.
     */
    private static final String ACTIVE_UNTIL="ArmedZoneUntil",X="ArmedZoneX",Y="ArmedZoneY",Z="ArmedZoneZ",DIMENSION="ArmedZoneDimension";
    public ArmedZoneSkill(){super(SkillType.INTRINSIC);} public ResourceLocation getSkillIcon(){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura","textures/skill/stigma/armed_zone.png");} public double getDefaultAcquiringMagiculeCost(){return 0;} public int getMaxMastery(){return 1000;}
    public int getModes(ManasSkillInstance i){return 1;} public boolean canBeToggled(ManasSkillInstance i,LivingEntity e){return false;} public String getModeId(ManasSkillInstance i,int m){return "armed_zone.designate_zone";}
    public void onPressed(ManasSkillInstance i,LivingEntity e,int h,int m){
        // The suppression check runs before the player and side checks, so a denied entity's press
        // is dropped entirely.
        if(FourTigerSuppressionManager.deny(e)) return;
        // Stores the zone centre at the player's current position and dimension, and an expiry
        // 2400 game ticks ahead (120 s at 20 ticks per second). Cooldown slot 0 blocks
        // re-designating until it clears.
        if(!(e instanceof ServerPlayer p)||e.level().isClientSide()||i.onCoolDown(0)) return; CompoundTag t=i.getOrCreateTag(); t.putLong(ACTIVE_UNTIL,p.level().getGameTime()+2400); t.putDouble(X,p.getX()); t.putDouble(Y,p.getY()); t.putDouble(Z,p.getZ()); t.putString(DIMENSION,p.level().dimension().location().toString()); i.setCoolDown(120,0); i.addMasteryPoint(p); i.markDirty(); NewSkillSupport.send(p,"Armed Zone designated for 120 seconds.",ChatFormatting.GOLD);
    }
    public boolean canTick(ManasSkillInstance i,LivingEntity e){return true;}
    public void onTick(ManasSkillInstance i,LivingEntity e){
        if(FourTigerSuppressionManager.blocked(e)) return;
        // Runs once every 10 ticks. A fresh tag reads an expiry of 0, so no zone is active until
        // one is designated. The zone also does nothing while the player is in another dimension.
        // Radius is 8 blocks, or 16 once mastered.
        if(!(e instanceof ServerPlayer p)||e.level().isClientSide()||p.tickCount%10!=0) return; CompoundTag t=i.getOrCreateTag(); if(t.getLong(ACTIVE_UNTIL)<=p.level().getGameTime()||!t.getString(DIMENSION).equals(p.level().dimension().location().toString())) return; double r=i.isMastered(p)?16.0D:8.0D; double x=t.getDouble(X),y=t.getDouble(Y),z=t.getDouble(Z);
        if(!(p.level() instanceof ServerLevel level)) return;
        // The box spans the radius horizontally but is lopsided vertically, from 4 below to 8
        // above the centre; with r=8 that is 16 by 12 by 16 blocks.
        for(LivingEntity l:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(x-r,y-4,z-r,x+r,y+8,z+r))){
            // Enemies take damage only on every second pass (tickCount divisible by 20): 4 plus
            // max EP over 150,000, with EP capped at 3,000,000 and damage at 24. For example,
            // 1,500,000 EP deals 14. Enemies never receive the buffs below.
            if(l!=p&&!l.isAlliedTo(p)){if(p.tickCount%20==0) l.hurt(p.damageSources().magic(),(float)Math.min(24.0D,4.0D+Math.min(3_000_000.0D,EnergyHelper.getMaxEP(p))/150_000.0D)); continue;}
            // Suppressed allies, or the suppressed player, are skipped without buffs.
            if(FourTigerSuppressionManager.blocked(l)) continue;
            // Effects last 30 ticks but are reapplied every 10, so they stay up while the target
            // remains inside. The player gets amplifier 1 and allies get 0.
            FourTigerSuppressionManager.addStigmaEffect(p,l,new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,30,l==p?1:0,false,false));
            FourTigerSuppressionManager.addStigmaEffect(p,l,new MobEffectInstance(MobEffects.REGENERATION,30,0,false,false));
            // Restores 0.5% of max magicule per pass, capped at the maximum; a 100,000 maximum
            // gains 500 each pass.
            IExistence ex=TensuraStorages.getExistenceFrom(l); ex.setMagicule(Math.min(EnergyHelper.getMaxMagicule(l),ex.getMagicule()+EnergyHelper.getMaxMagicule(l)*0.005D)); ex.markDirty();
        }
        // Once per second, crit particles appear at the four compass points of the radius, one
        // block above the centre.
        if(p.tickCount%20==0) for(int n=0;n<4;n++){double a=n*Math.PI/2.0D;level.sendParticles(ParticleTypes.CRIT,x+Math.cos(a)*r,y+1.0D,z+Math.sin(a)*r,12,0.2D,0.5D,0.2D,0.05D);}
    }
}
